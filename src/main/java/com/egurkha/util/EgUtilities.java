package com.egurkha.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EgUtilities {

	public static EgUtilities createInstance() {
		return new EgUtilities();
	}

	/**
	 * Runs the command and reads its standard output to the end; the returned list holds one
	 * element, the list of the output lines.
	 */
	public ArrayList getExecOutputLines(String command) throws IOException {
		// exec(String) splits the command at whitespace, so an argument containing spaces is not
		// kept together.
		Process process = Runtime.getRuntime().exec(command);
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		ArrayList lines = new ArrayList();
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		reader.close();
		ArrayList result = new ArrayList();
		// Callers find the lines at index 0, not in the returned list itself.
		result.add(lines);
		return result;
	}
}
