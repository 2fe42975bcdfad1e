/*
 * Keeps a single running copy: the first launch registers an RMI Runner through SingleLaunch, then
 * builds the ServerTray and blocks in its event loop, while any later launch only forwards its
 * arguments to that Runner and exits. The first argument, in any case, selects start, stop or
 * exit; a missing or unknown one means start.
 */
package mns.edeclaration.derbyserv;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import mns.edeclaration.derbyserv.SingleLaunch.Runner;

@SuppressWarnings("restriction")
public class Main {
	
	private static ServerTray serverTray;
	private enum Param {
		START("start"), STOP("stop"), EXIT("exit");
		private String param;
		
		public String getParam() { return param; }
		
		Param(String param) {
			this.param = param;
		}
	}
	
	public static void main(String[] args) {
		
		// Проверка на уже запущенную копию приложения
		SingleLaunch<Runner> singleLaunch = new SingleLaunch<SingleLaunch.Runner>("main");
		if (!singleLaunch.isRunning()) {
			Param param;
			try {
				// No arguments throws ArrayIndexOutOfBoundsException and an unknown word throws
				// IllegalArgumentException; both fall back to START.
				param = Param.valueOf(args[0].toUpperCase());
			} catch (Exception e) {
				param = Param.START;
			}
			// A first copy launched with stop or exit starts nothing and simply returns.
			if (Param.START.equals(param)) {
				
				try {
					singleLaunch.setStub(new Runner() {
						
						// Runs on an RMI thread of the first copy and reaches the tray through the
						// static serverTray field, assigned below once the stub is bound.
						public void main(String[] args) {
							Param param;
							try {
								param = Param.valueOf(args[0].toUpperCase());
							} catch (Exception e) {
								param = Param.START;
							}
							try {
								switch (param) {
								case START:
									serverTray.start();
									break;
								case STOP:
									serverTray.stop();
									break;
								case EXIT:
									serverTray.dispose();
									break;
								}
							} catch (Exception e) {}
						}
					});
				} catch (RemoteException | AlreadyBoundException e1) {}
								
				try {
					serverTray = new ServerTray();
					serverTray.open();
				} catch (Exception e) {
					return;
				} finally {
					// Runs whether open returned or failed; dispose does nothing if already
					// disposed, and stop unbinds and unexports the registry so a later launch can
					// become the first copy again.
					if (serverTray != null) {
						serverTray.dispose();
					}
					singleLaunch.stop();
				}

			}
		} else {
			try {
				singleLaunch.getStub().main(args);
			} catch (RemoteException | NotBoundException e) {
			}
		}
	}

}
