/*
 * Finds the folder holding the jar or class directory of whichever class calls getJarPath, and
 * returns it with a trailing backslash.
 */
package mns.edeclaration.derbyserv;

import java.io.File;
import java.net.URISyntaxException;

public class PathHelper {
	
    /**
     * Возвращает путь к папке, содержащей вызывающий класс, или null
     */
	public static String getJarPath() {
		try {
			return new File(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + "\\";
		} catch (URISyntaxException e) {
			return null;
		}
	}

}
