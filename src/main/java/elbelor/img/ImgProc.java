package elbelor.img;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImgProc {
	protected static Logger log = LoggerFactory.getLogger(ImgProc.class);

	// deep copy in ARGB, so an indexed or grey source can be drawn on in colour
	public static BufferedImage copyImage(BufferedImage src) {
		if (src == null) return null;
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		dst.getGraphics().drawImage(src, 0, 0, null);
		return dst;
	}

	// colour-inverted copy, alpha kept
	public static BufferedImage invert(BufferedImage src) {
		if (src == null) return null;
		BufferedImage dst = copyImage(src);
		for (int y = 0; y < dst.getHeight(); y++)
			for (int x = 0; x < dst.getWidth(); x++)
				dst.setRGB(x, y, dst.getRGB(x, y) ^ 0x00ffffff);
		return dst;
	}

	// Base64 PNG; "" for no image, never null
	public static String bi2str(BufferedImage bi) {
		if (bi == null) return "";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			log.trace("bi2str : " + e.getMessage());
			return "";
		}
	}

	// inverse of bi2str; null for "" or bad data
	public static BufferedImage str2bi(String s) {
		if (s == null || s.isEmpty()) return null;
		try {
			return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(s)));
		} catch (Exception e) {
			log.trace("str2bi : " + e.getMessage());
			return null;
		}
	}
}
