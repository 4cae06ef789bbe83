/*
 * Reads an entire stream into a string line by line, UTF-8 unless another charset name is given,
 * and closes the stream when done.
 */
package norrolio.common.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class StreamUtils {

	static public String readAll(InputStream stream) {
		return readAll(stream, "utf-8");
	}

	/**
	 * Every line gets "\n" appended, so "a\r\nb" becomes "a\nb\n"; on a read error the text read
	 * so far is returned and the stack trace printed. An unknown encoding name makes
	 * Charset.forName throw.
	 */
	static public String readAll(InputStream stream, String encoding) {
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream, Charset.forName(encoding)), 8 * 1024);
		StringBuilder responseStrBuilder = new StringBuilder();

		try {
			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The caller's stream is closed here even after a successful read.
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return responseStrBuilder.toString();
	}

}
