/*
 * Reads and changes Windows registry values by running the reg command-line tool and parsing its
 * text output; every failure is swallowed, giving false from regValueExists and no effect from the
 * other methods.
 */
package mns.edeclaration.derbyserv;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.StringTokenizer;

public class WinRegistry {

	// Выполняет запрос и получает результат в виде строки
	private static String exec(String exe) throws Exception {

		Process process = Runtime.getRuntime().exec(exe);
		final InputStream is = process.getInputStream();
		final StringWriter sw = new StringWriter();
		// Standard output is drained on its own thread while waitFor blocks, so a process with
		// long output cannot stall on a full pipe.
		Thread reader = new Thread() {
			@Override
			public void run() {
				try {
					int c;
					while ((c = is.read()) != -1)
						sw.write(c);
				} catch (IOException e) {
				}
			}
		};
		reader.start();
		process.waitFor();
		reader.join();
		is.close();
		process.getErrorStream().close();
		process.getOutputStream().close();
		return sw.toString();
	}

	// Функция возвращает true, если значение с таким именем уже существует
	public static boolean regValueExists(String key, String value) {
		try {
			String request = "reg query \"" + key + "\" /v \"" + value + "\"";
			String result = exec(request);			
			// Поиск типа значения: REG_SZ, REG_EXPAND_SZ и т.п.
			String pattern = "(REG_[\\w]+)";
			StringTokenizer tokenizer = new StringTokenizer(result);
			// The value counts as existing only if a REG_ type token is followed by another token,
			// its data: a line such as EDeclaration Server REG_SZ "C:\app\x.exe" gives true, while
			// a missing value yields no type token and an empty value has no token after the type,
			// both giving false.
			while (tokenizer.hasMoreTokens()) {
				if (tokenizer.nextToken().matches(pattern))
					return tokenizer.hasMoreElements();
			}

		} catch (Exception e) {
		}
		return false;
	}
	
	// Записывает значение в виде строки (REG_SZ)
	public static void regWriteStringValue(String key, String value, String data) {
		try {
			String request = "reg add \"" + key + "\" /v \""
					+ value + "\" /t REG_SZ /d \"" + data + "\" /f";
			exec(request);
		} catch (Exception e){
		}
	}
	
	// Удаляет значение
	public static void regDeleteValue(String key, String value) {
		try {
			String request = "reg delete \"" + key + "\" /v \"" + value + "\" /f";
			exec(request);
		} catch (Exception e){
		}
	}
}
