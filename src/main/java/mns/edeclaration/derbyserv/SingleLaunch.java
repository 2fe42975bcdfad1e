/*
 * Detects another running copy of the program through a local RMI registry on port 1099 and lets
 * the first copy publish a remote object that later copies call. The constructor looks up the
 * bound name; when nothing answers, the caller registers its object with setStub and later
 * releases it with stop, while a second copy gets the first copy's stub from getStub.
 */
package mns.edeclaration.derbyserv;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class SingleLaunch<T extends Remote> {

	private static final int defaultPort = 1099;

	private String naming;
	private String name;
	private T remote;
	private T stub;
	private boolean isRunning = false;
	private Registry registry;

	// Фабрика сокетов для RMI сервера. Привязывает сервер только на localhost.
	public static class LocalRMISocketFactory extends RMISocketFactory implements Serializable {

		private static final long serialVersionUID = 7327896368890287950L;

		// Фабрика серверных сокетов
		public ServerSocket createServerSocket(int port) throws IOException {
			// A backlog of 0 makes ServerSocket use its default, and binding to localhost means
			// the registry and the exported object listen only on the loopback interface.
			return new ServerSocket(port, 0, InetAddress.getByName("localhost"));
		}

		// Непосредственно для клиента
		public Socket createSocket(String host, int port) throws IOException {
			// The requested host is ignored; every connection goes to localhost.
			return new Socket(InetAddress.getByName("localhost"), port);
		}
	}

	// RMI интерфейс для передачи аргументов уже запущенной копии
	public static interface Runner extends Remote {
		public void main(String[] args) throws RemoteException;
	}

	public SingleLaunch() {
		this(null);
	}

	public SingleLaunch(String name) {
		// The bound name is the caller's class name plus the given suffix, so Main with "main"
		// gives mns.edeclaration.derbyserv.Main.main.
		this.name = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getCanonicalName() + (name != null ? "." + name : "");
		naming = "rmi://localhost:" + defaultPort + "/" + this.name;
		try {
			// Any lookup failure, including no registry on the port, leaves isRunning false.
			stub = (T) Naming.lookup(naming);
			isRunning = (stub != null);
		} catch (MalformedURLException | RemoteException | NotBoundException e) {
		}
	}

	@SuppressWarnings("unchecked")
	public void setStub(T remote) throws RemoteException, AlreadyBoundException {
		if (!isRunning()) {
			this.remote = remote;
			LocalRMISocketFactory local = new LocalRMISocketFactory();
			// The registry and the remote object share port 1099 and the same factory; creation
			// fails with RemoteException if another process already holds the port.
			registry = LocateRegistry.createRegistry(defaultPort, local, local);
			stub = (T) UnicastRemoteObject.exportObject(remote, defaultPort, local, local);
			registry.bind(name, stub);
			isRunning = true;
		} else {
			throw new AlreadyBoundException();
		}
	}

	public T getStub() throws NotBoundException {
		if (isRunning()) {
			return stub;
		} else {
			throw new NotBoundException();
		}
	}

	public void stop() {

		if (isRunning()) {
			try {
				registry.unbind(name);
				UnicastRemoteObject.unexportObject(remote, true);
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (AccessException e) {
			} catch (RemoteException | NotBoundException e) {
			}
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

}
