// Stand-in for mView, the PACS viewer that starts ABUS 3D as a plug-in. It is not mView: it only
// plays mView's side of the RMI link so that ABUS's "Open from mView" can be tried.
// Usage: MViewStandIn [--port 32311] [--name MVWPLUGIN1] [DICOM files of the selected study...]
// It creates an RMI registry on the port, binds itself under the name and serves the files:
// isMammousN -1 with no files, 1 when every file's BodyPartExamined is BREAST-MAMMOUS, else 0;
// getMaxSeriesNo the largest SeriesNumber; getDicomPathList one map Integer i -> path.
// Each plugin_isABUSOpened it is told is printed.
package mview;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;

import elbelor.mview.plugin.IRmiStubPduPlugin;

public class MViewStandIn implements IRmiStubPduPlugin {
	private final List<String> paths = new ArrayList<>();
	private final List<AttributeList> dss = new ArrayList<>();

	public MViewStandIn(List<String> files) throws Exception {
		for (String f : files) {
			AttributeList al = new AttributeList();
			al.read(f, TagFromName.PixelData);
			paths.add(new File(f).getAbsolutePath());
			dss.add(al);
		}
	}

	@Override
	public void plugin_isABUSOpened(boolean opened) {
		System.out.println("plugin_isABUSOpened(" + opened + "): ABUS is " + (opened ? "open" : "closed"));
	}

	@Override
	public int plugin_isMammousN() {
		if (dss.isEmpty())
			return -1;
		for (AttributeList al : dss) {
			if (!"BREAST-MAMMOUS".equalsIgnoreCase(Attribute.getSingleStringValueOrEmptyString(al, TagFromName.BodyPartExamined)))
				return 0;
		}
		return 1;
	}

	@Override
	public int plugin_getMaxSeriesNo() {
		int max = 0;
		for (AttributeList al : dss)
			max = Math.max(max, Attribute.getSingleIntegerValueOrDefault(al, TagFromName.SeriesNumber, 0));
		return max;
	}

	@Override
	public List<Map<Object, Object>> plugin_getDicomPathList() {
		HashMap<Object, Object> m = new HashMap<>();
		for (int i = 0; i < paths.size(); i++)
			m.put(i, paths.get(i));
		List<Map<Object, Object>> l = new ArrayList<>();
		l.add(m);
		return l;
	}

	private static MViewStandIn served;

	public static void main(String[] args) throws Exception {
		int port = 32311;
		String name = "MVWPLUGIN1";
		List<String> files = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--name"))
				name = args[++i];
			else
				files.add(args[i]);
		}
		served = new MViewStandIn(files);
		Registry reg = LocateRegistry.createRegistry(port);
		reg.rebind(name, UnicastRemoteObject.exportObject(served, 0));
		System.out.println("mView stand-in: " + name + " on port " + port + ", " + files.size() + " file(s), isMammousN "
				+ served.plugin_isMammousN());
		Thread.currentThread().join();
	}
}
