/*
 * Runs an embedded Derby network server from a system tray icon. The constructor prepares the
 * database folder and the Derby system properties, then creates the server control and all SWT
 * resources; open wires the menu, starts the server and pumps the SWT event loop until the shell
 * is disposed. start, stop and dispose may also be called from other threads, so they change the
 * menu only through display.asyncExec, and the isStarted and isDisposed flags make repeated calls
 * do nothing.
 */
package mns.edeclaration.derbyserv;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class ServerTray {

	private Display display;
	private Shell shell;
	private Image image;
	private Image imageStart;
	private Image imageStop;
	private Image imageExit;
	private Tray tray;
	private TrayItem trayItem;
	private Menu menu;
	private MenuItem menuItemExit;
	private MenuItem menuItemStart;
	private MenuItem menuItemStop;
	private MenuItem menuItemReg;

	private boolean isDisposed;
	private boolean isStarted;
	private NetworkServerControl networkServerControl;
	/**
	 * Folder of the jar holding this class, with a trailing backslash; the constructor replaces it
	 * with that folder's parent, which becomes both the Derby home and the folder used in the
	 * autostart command.
	 */
	private String path = PathHelper.getJarPath();

	private static final String iconFile = "/resources/icon.ico";
	private static final String iconStartFile = "/resources/start.ico";
	private static final String iconStopFile = "/resources/stop.ico";
	private static final String iconExitFile = "/resources/shutdown.ico";
	private static final String dbDir = "";
	private static final String exe = "EDeclaration Server.exe";
	private static final String regKey = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
	private static final String regValue = "EDeclaration Server";
	private static final String tooltipText = "EDeclaration Сервер";
	private static final String menuExitText = "Выход";
	private static final String menuStopText = "Остановить";
	private static final String menuStartText = "Запустить";
	private static final String menuRegText = "Автозапуск с Windows";

	public boolean isDisposed() {
		return isDisposed;
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Reads server.properties in the Derby home; a missing file is created holding port 1527, and
	 * that port becomes derby.drda.portNumber.
	 */
	private class ServerPropertiesFile extends PropertiesFile {

		public ServerPropertiesFile(String path) throws IOException {
			super(path);
		}

		@Override
		protected String getFileName() {
			return "server.properties";
		}

		@Override
		protected void setDefaults(Properties properties) {
			properties.setProperty("port", "1527");
		}
	}

	private void setDir(String path) throws IOException {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new FileNotFoundException();
		}
		System.setProperty("derby.system.home", path);
		System.setProperty("derby.drda.host", "0.0.0.0");

		ServerPropertiesFile spf = new ServerPropertiesFile(path);
		System.setProperty("derby.drda.portNumber", spf.getProperties().getProperty("port"));
	}

	public ServerTray() throws Exception {
		path = new File(path).getParent();
		setDir(path + dbDir);
		// Created after setDir so that the Derby properties set there are already in place.
		networkServerControl = new NetworkServerControl();
		display = new Display();
		shell = new Shell(display);
		// getResource returns null for a missing icon, so the constructor then fails with
		// NullPointerException and Main returns.
		try (InputStream is = getClass().getResource(iconFile).openStream()) { image = new Image(display, is); }
		try (InputStream is = getClass().getResource(iconExitFile).openStream()) { imageExit = new Image(display, is); }
		try (InputStream is = getClass().getResource(iconStartFile).openStream()) { imageStart = new Image(display, is); }
		try (InputStream is = getClass().getResource(iconStopFile).openStream()) { imageStop = new Image(display, is); }
		tray = display.getSystemTray();
		trayItem = new TrayItem(tray, SWT.NONE);
		menu = new Menu(shell, SWT.POP_UP);
		menuItemReg = new MenuItem(menu, SWT.CHECK);
		new MenuItem(menu, SWT.SEPARATOR);
		menuItemStart = new MenuItem(menu, SWT.PUSH);
		menuItemStop = new MenuItem(menu, SWT.PUSH);
		new MenuItem(menu, SWT.SEPARATOR);
		menuItemExit = new MenuItem(menu, SWT.PUSH);
		isDisposed = false;
		isStarted = false;

	}

	public void dispose() {
		if (!isDisposed) {
			if (isStarted) {
				try {
					stop();
				} catch (Exception e) {
				}
			}
			isDisposed = true;
			// Resources are freed on the UI thread; disposing the shell ends the loop in open,
			// whose own later call to dispose does nothing because isDisposed is already set.
			display.asyncExec(new Runnable() {
				public void run() {
					menu.dispose();
					tray.dispose();
					image.dispose();
					imageExit.dispose();
					imageStart.dispose();
					imageStop.dispose();
					shell.dispose();
					display.dispose();
				}
			});
		}
	}

	private void createListeners() {

		// выход
		menuItemExit.setText(menuExitText);
		menuItemExit.setImage(imageExit);
		menuItemExit.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				dispose();
			}
		});

		// Запуск
		menuItemStart.setText(menuStartText);
		menuItemStart.setImage(imageStart);
		menuItemStart.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					start();
				} catch (Exception e) {
				}
			}
		});

		// Остановка
		menuItemStop.setText(menuStopText);
		menuItemStop.setImage(imageStop);
		menuItemStop.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					stop();
				} catch (Exception e) {
				}
			}
		});

		// Автозапуск
		menuItemReg.setText(menuRegText);
		menuItemReg.setSelection(WinRegistry.regValueExists(regKey, regValue));
		menuItemReg.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (menuItemReg.getSelection()) {
					// The escaped quotes reach reg as \" so the stored data keeps its quotes: with
					// path C:\app the value becomes "C:\app\EDeclaration Server.exe".
					WinRegistry.regWriteStringValue(regKey, regValue,
							"\\\"" + path + "\\" + exe + "\\\"");
				} else {
					WinRegistry.regDeleteValue(regKey, regValue);
				}
				// The checkbox is re-read from the registry so it shows the real state even when
				// the write or delete did not succeed.
				menuItemReg.setSelection(WinRegistry.regValueExists(regKey, regValue));

			}
		});

		// показываем меню по запросу контекстного меню значка
		trayItem.setToolTipText(tooltipText);
		trayItem.setImage(image);
		trayItem.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				menu.setVisible(true);
			}
		});

	}

	/**
	 * Blocks the calling thread until the shell is disposed; createListeners must run first so the
	 * menu items have their text, images and handlers.
	 */
	public void open() throws Exception {
		createListeners();
		start();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		dispose();
	}

	public void start() throws Exception {
		if (!isStarted) {
			// The flag is set only after start returns, so a failed start leaves the server marked
			// stopped and the menu unchanged.
			networkServerControl.start(null);
			isStarted = true;
			display.asyncExec(new Runnable() {
				public void run() {
					menuItemStart.setEnabled(false);
					menuItemStop.setEnabled(true);
				}
			});
		}
	}

	public void stop() throws Exception {
		if (isStarted) {
			networkServerControl.shutdown();
			isStarted = false;
			display.asyncExec(new Runnable() {
				public void run() {
					menuItemStart.setEnabled(true);
					menuItemStop.setEnabled(false);
				}
			});
		}
	}

}
