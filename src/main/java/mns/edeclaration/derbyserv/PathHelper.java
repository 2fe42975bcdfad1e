package mns.edeclaration.derbyserv;

import java.io.File;
import java.net.URISyntaxException;

import sun.reflect.Reflection;

public class PathHelper {
	
    /**
     * Возвращает путь к папке, содержащей вызывающий класс, или null
     */
	@SuppressWarnings("deprecation")
	public static String getJarPath() {
		try {
			return new File(Reflection.getCallerClass(2).getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + "\\";
		} catch (URISyntaxException e) {
			return null;
		}
	}

}
