package elbelor.cmn;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External commands the program runs (ffmpeg decodes the ABUS video).
 */
public class ExtCmdLoader {
	protected Logger log = LoggerFactory.getLogger(getClass());

	private static final ExtCmdLoader instance = new ExtCmdLoader();
	public static ExtCmdLoader getInstance() { return instance; }

	private String ffmpeg = "ffmpeg";
	public String getFfmpeg() { return ffmpeg; }

	private ExtCmdLoader() {}

	// reads the commands from Config and checks that they run; never throws
	public void initialize() {
		ffmpeg = Config.getInstance().getString("abus3d/extcmd/ffmpeg", "ffmpeg");
		try {
			Process p = new ProcessBuilder(ffmpeg, "-version").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!p.waitFor(10, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				log.error("ffmpeg '{}' does not answer", ffmpeg);
			} else if (p.exitValue() != 0)
				log.error("ffmpeg '{}' exits with {}", ffmpeg, p.exitValue());
		} catch (Exception e) {
			log.error("ffmpeg '{}' cannot run : {}", ffmpeg, e.getMessage());
		}
	}
}
