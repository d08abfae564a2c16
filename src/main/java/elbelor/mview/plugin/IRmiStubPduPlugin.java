package elbelor.mview.plugin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * mView's remote object as seen by its plug-ins.
 */
public interface IRmiStubPduPlugin extends Remote {
	void plugin_isABUSOpened(boolean opened) throws RemoteException;

	// 1 = mammous-N study selected, -1 = no study selected, else other data
	int plugin_isMammousN() throws RemoteException;

	int plugin_getMaxSeriesNo() throws RemoteException;

	// element 0: Integer i -> file path
	List<Map<Object, Object>> plugin_getDicomPathList() throws RemoteException;
}
