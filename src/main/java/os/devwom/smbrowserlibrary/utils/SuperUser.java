/*
 * Runs "su -v" once, when the class loads, and classifies the first output line into a su variant
 * with major and minor version. The result is kept in static fields that every public method
 * reads. getSuLaunchArgs, compatibleSu and checkCompatible compare the detected variant and
 * version against fixed minimums. getName and getReadedVersion expose the result for display or
 * reports.
 */
package os.devwom.smbrowserlibrary.utils;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import os.devwom.smbrowserlibrary.base.StaticInterface;

public class SuperUser {
	static {
		updateInfo();
	}

	private static class SuperUserNoMatch extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private enum Types {
		UNKNOWN, CM, SuperSU, KingUser, MIUI
	}

	private static Types type;
	private static int version;
	private static int subversion;
	/**
	 * Holds the raw first line of su -v output, or stack trace text when the probe fails or prints
	 * nothing.
	 */
	private static String readVersion;

	private static void updateInfo() {
		readVersion = "UNINITED";
		Process p;
		try {
			p = Runtime.getRuntime().exec(new String[] { "su", "-v" });

		} catch (IOException e) {
			e.printStackTrace();
			type = Types.UNKNOWN;
			readVersion = Misc.getExceptionStackTraceToString(e);
			return;
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(
				p.getInputStream()));

		String line;
		try {
			line = r.readLine();
			if (line == null) {
				type = Types.UNKNOWN;
				readVersion = Misc
						.getExceptionStackTraceToString(new Exception());
				return;
			}
			readVersion = line;
			line = line.toLowerCase();
			// CM is chosen by a package name or by "cm-su" as the second word; the number before
			// the first space becomes the version.
			if (line.contains("com.android.settings")
					|| line.contains("com.koushikdutta")
					|| (line.split(" ").length > 1 && line.split(" ")[1]
							.equals("cm-su"))) {
				type = Types.CM;
				String[] args = line.split(" ");
				subversion = 0;
				try {
					version = Integer.parseInt(args[0]);
				} catch (Exception ex) {
				}
			} else if (line.toLowerCase().contains(":supersu")) {
				type = Types.SuperSU;
				// Example: "2.46:SUPERSU" lowercases to "2.46:supersu"; the part before the colon
				// splits into version 2 and subversion 46.
				String[] args = line.split(":");
				String[] vers = args[0].split("\\.");
				try {
					version = Integer.parseInt(vers[0]);
					subversion = Integer.parseInt(vers[1]);
				} catch (Exception ex) {
				}
			} else if (line.toLowerCase().contains(":kinguser_su")) {
				type = Types.KingUser;
				String[] args = line.split(":");
				String[] vers = args[0].split("\\.");
				try {
					version = Integer.parseInt(vers[0]);
					subversion = Integer.parseInt(vers[1]);
				} catch (Exception ex) {
				}
				// Builds older than 3.35, such as 3.20, or a version left at 0 after a failed
				// parse, count as UNKNOWN.
				if (version < 3 || (version == 3 && subversion < 35))
					type = Types.UNKNOWN;
			} else if (line.contains("com.lbe.security.miui")) {
				type = Types.MIUI;
				String[] args = line.split(" ");
				subversion = 0;
				try {
					version = Integer.parseInt(args[0]);
				} catch (Exception ex) {
				}
			} else {
				subversion = 0;
				version = 0;
				type = Types.UNKNOWN;
			}
		} catch (IOException e) {
			type = Types.UNKNOWN;
			readVersion = Misc.getExceptionStackTraceToString(e);
		} finally {
			// Only the first line is needed: end the probe and close its streams.
			p.destroy();
		}
	}

	/**
	 * Returns 1 when the detected version is newer than ver.subver, -1 when older, 0 when equal.
	 * Example: detected 2.46 against 1.93 gives 1.
	 */
	private static int compareTo(Types t, int ver, int subver)
			throws SuperUserNoMatch {
		if (t != type)
			throw new SuperUserNoMatch();
		if (ver - version > 0)
			return -1;
		if (ver - version < 0)
			return 1;

		if (subver - subversion > 0)
			return -1;
		if (subver - subversion < 0)
			return 1;

		return 0;
	}

	private static boolean equalToOrGreat(Types t, int ver, int subver) {
		if (t != type)
			return false;

		try {
			return compareTo(t, ver, subver) >= 0;
		} catch (SuperUserNoMatch p) {
			throw new RuntimeException("UNEXPECTED", p);
		}
	}

	private static boolean isType(Types t) {
		return t == type;
	}

	public static String[] getSuLaunchArgs() {
		try {
			// Only SuperSU 1.93 or newer is started with --mount-master.
			if (compareTo(Types.SuperSU, 1, 93) >= 0)
				return new String[] { "su", "--mount-master" };
		} catch (SuperUserNoMatch m) {
		}
		return new String[] { "su" };
	}

	public static boolean compatibleSu() {
		// Throws once the enum no longer has five values, so a changed variant list cannot pass
		// this check unnoticed.
		if (Types.values().length != 5)
			throw new RuntimeException("Please update");

		boolean ret = false;
		// CM passes at any version; SuperSU needs 1.93, KingUser 3.35 and MIUI 15.0 or newer.
		if (	isType(Types.CM) || 
				equalToOrGreat(Types.SuperSU, 1, 93) ||
				equalToOrGreat(Types.KingUser, 3, 35) ||
				equalToOrGreat(Types.MIUI, 15, 0)
			) {
			ret = true;
		}

		return ret;
	}

	public static String getName() {
		return type + " " + version + "." + subversion;
	}

	public static void checkCompatible(Activity a) {
		if (type == Types.UNKNOWN) {
			SMsg.e("UNKNOWN_SU", "Unknown su version " + readVersion);
			StaticInterface.cmds.askReportNoFullCompatible(a);
		}
	}
	public static String getReadedVersion() {
		return readVersion;
	}
}
