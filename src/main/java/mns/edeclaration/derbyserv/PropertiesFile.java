/*
 * Base for a properties file whose name a subclass supplies: the constructor fills in the
 * subclass's defaults, then overlays the values read from the file, or writes the defaults out
 * when the file does not yet exist.
 */
package mns.edeclaration.derbyserv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public abstract class PropertiesFile {

	private Properties properties = new Properties();
	private File file;

	protected abstract String getFileName();

	// Устанавливаем значения по умолчанию
	protected void setDefaults(Properties properties) {
	}

	public PropertiesFile(String path) throws IOException {

		// Called from the constructor, so an override runs before the fields of its own subclass
		// are initialised.
		setDefaults(properties); // установить значения по умолчанию

		// открываем файл
		file = new File(path, getFileName());
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				properties.load(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} else {
			save();
		}
	}

	public Properties getProperties() {
		return properties;
	}

	// Запись свойств в файл
	public void save() throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			properties.store(out, "");
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

}
