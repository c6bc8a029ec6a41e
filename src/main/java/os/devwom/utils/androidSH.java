package os.devwom.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import os.devwom.smbrowserlibrary.utils.SuperUser;

/**
 * A shell that reads its commands from write(); as root it is started through su. Its error
 * output is read with its standard output.
 */
public class androidSH {
	private final Process process;
	private final OutputStream in;
	private final BufferedReader out;

	public androidSH(boolean root) throws IOException {
		ProcessBuilder pb;
		pb= new ProcessBuilder(root ? SuperUser.getSuLaunchArgs() : new String[] { "sh" });
		pb.redirectErrorStream(true);
		process= pb.start();
		in= process.getOutputStream();
		out= new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
	}
	
	public void write(String command) throws IOException {
		in.write(command.getBytes("UTF-8"));
		in.flush();
	}
	
	/**
	 * Blocks for the next line; at the end of the output, when the shell has gone, it throws.
	 */
	public String readLineOut() throws IOException {
		String line;
		line= out.readLine();
		if (line == null) {
			process.destroy();
			throw new IOException("Shell output ended");
		}
		return line;
	}
}
