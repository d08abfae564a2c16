/*
 * Keeps the application's settings in one Properties set, which the singleton fills from the
 * default XML file when it is built and writes back through Save. Typed getters parse the stored
 * strings and fall back to the caller's default.
 */
package elbelor.cmn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings: one Properties XML file (abus3d_config.xml in the working directory), keyed by slash
 * paths like "abus3d/lastpath/seg3d". A missing file or key gives the default.
 */
public class Config {
	protected Logger log = LoggerFactory.getLogger(getClass());

	public static final String FILE = "abus3d_config.xml";

	private static final Config instance = new Config();
	public static Config getInstance() { return instance; }

	private final Properties props = new Properties();

	/**
	 * Runs once when the class initialises; a missing or unreadable file leaves the settings
	 * empty, so every getter returns its default.
	 */
	private Config() {
		Load(defaultPath());
	}

	private static String defaultPath() {
		return new File(System.getProperty("user.dir"), FILE).getPath();
	}

	// replaces the settings with the file's; a missing file leaves them empty
	public boolean Load(String path) {
		props.clear();
		if (!new File(path).exists())
			return false;
		try (InputStream in = new FileInputStream(path)) {
			props.loadFromXML(in);
			return true;
		} catch (Exception e) {
			log.warn("config load " + path + " : " + e.getMessage());
			return false;
		}
	}

	// null = the default file
	public boolean Save(String path) {
		if (path == null)
			path = defaultPath();
		try (OutputStream out = new FileOutputStream(path)) {
			props.storeToXML(out, "ABUS 3D");
			return true;
		} catch (Exception e) {
			log.warn("config save " + path + " : " + e.getMessage());
			return false;
		}
	}

	/**
	 * A missing key reads as "", which cannot be told apart from a stored empty value, since
	 * setString also stores null as "".
	 */
	public String getString(String key) { return props.getProperty(key, ""); }
	public String getString(String key, String def) { return props.getProperty(key, def); }
	public void setString(String key, String val) { props.setProperty(key, val == null ? "" : val); }

	public boolean getBoolean(String key, boolean def) {
		String s = props.getProperty(key);
		// Any value other than "true" (ignoring case) reads as false, so "yes" gives false; only a
		// missing key gives def.
		return s == null ? def : Boolean.parseBoolean(s.trim());
	}
	public void setBoolean(String key, boolean val) { props.setProperty(key, Boolean.toString(val)); }

	public double getDouble(String key, double def) {
		try {
			// A missing key becomes "", whose parse throws and yields def; " 2.5 " parses to 2.5
			// after trim.
			return Double.parseDouble(props.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
	public void setDouble(String key, double val) { props.setProperty(key, Double.toString(val)); }
}
