/*
 * Fills the PACS fields from Config and lists each queued file as "ready". On Send, the edited
 * fields are saved back to Config, and a daemon thread sends the files one at a time. Each result
 * reaches its list row, and the final count reaches the status label, through Platform.runLater,
 * because the worker thread must not touch the controls. The Send button stays disabled until the
 * last file is done. setFilelist has to run before onSend, and onHidden deletes the queued files
 * from disk.
 */
package elbelor.ctr;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.StorageSOPClassSCU;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;

/**
 * "Report DICOM Upload" dialog: sends the given DICOM files to the PACS (Config abus3d/pacs/*)
 * with C-STORE and shows each file's result.
 */
public class PopDcmSendController extends MyFxSceneController {
	public static final String CALLING_AE = "ABUS3D";

	@FXML
	private TextField tfAeTitle, tfHost, tfPort;
	@FXML
	private ListView<String> lvFiles;
	@FXML
	private Label lbStatus;
	@FXML
	private Button btnSend;

	private Object user;
	private final List<String> files = new ArrayList<>();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		tfAeTitle.setText(Config.getInstance().getString("abus3d/pacs/aetitle", "PACS"));
		tfHost.setText(Config.getInstance().getString("abus3d/pacs/host", "localhost"));
		tfPort.setText(Config.getInstance().getString("abus3d/pacs/port", "11112"));
	}

	public void setUser(Object user) {
		this.user = user;
	}

	/** Queues the files (the list itself is not changed) of the study for sending. */
	public void setFilelist(String studyInstanceUid, List<String> files) {
		this.files.clear();
		// Row i of lvFiles always shows files[i]. onSend relies on this when it replaces rows by
		// index.
		this.files.addAll(files);
		lvFiles.getItems().clear();
		for (String f : files)
			lvFiles.getItems().add(new File(f).getName() + " : ready");
		lbStatus.setText("Study " + studyInstanceUid);
	}

	/** Sends every file in a background thread; each file's row shows its result. */
	@FXML
	void onSend(ActionEvent event) {
		String aet = tfAeTitle.getText().trim(), host = tfHost.getText().trim();
		int port;
		try {
			// A port that is not an integer stops here, before anything is saved or sent.
			port = Integer.parseInt(tfPort.getText().trim());
		} catch (NumberFormatException e) {
			lbStatus.setText("Invalid port");
			return;
		}
		Config.getInstance().setString("abus3d/pacs/aetitle", aet);
		Config.getInstance().setString("abus3d/pacs/host", host);
		Config.getInstance().setString("abus3d/pacs/port", String.valueOf(port));
		Config.getInstance().Save(null);
		btnSend.setDisable(true);
		lbStatus.setText("Sending to " + aet + "@" + host + ":" + port + " ...");
		Thread th = new Thread(() -> {
			int ok = 0;
			for (int i = 0; i < files.size(); i++) {
				String res = send(host, port, aet, files.get(i));
				if (res.equals("sent")) ok++;
				// idx and nOk are final copies of i and ok, because the runLater lambdas can only
				// capture effectively final values.
				final int idx = i;
				Platform.runLater(() -> lvFiles.getItems().set(idx, new File(files.get(idx)).getName() + " : " + res));
			}
			final int nOk = ok;
			Platform.runLater(() -> {
				lbStatus.setText(nOk + " of " + files.size() + " sent");
				btnSend.setDisable(false);
			});
		});
		th.setDaemon(true);
		th.start();
	}

	/** one C-STORE association for one file; "sent" or the reason it failed */
	public static String send(String host, int port, String calledAE, String file) {
		try {
			SetOfDicomFiles set = new SetOfDicomFiles();
			set.add(file);
			// st keeps the counts from the handler's latest callback: completed, failed and
			// warning.
			int[] st = new int[3];
			new StorageSOPClassSCU(host, port, calledAE, CALLING_AE, set, 0,
					new MultipleInstanceTransferStatusHandler() {
						@Override
						public void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUID) {
							st[0] = nCompleted;
							st[1] = nFailed;
							st[2] = nWarning;
						}
					});
			// A file counts as sent only when at least one instance completed or gave a warning,
			// and none failed. For example, completed 0, failed 0, warning 1 gives "sent". If no
			// callback ever arrives, the counts stay at zero and the failure text is returned.
			return st[0] + st[2] > 0 && st[1] == 0 ? "sent" : "failed (not stored at " + calledAE + "@" + host + ":" + port + ")";
		} catch (Exception e) {
			return "failed (" + e.getMessage() + ")";
		}
	}

	@FXML
	void onClose(ActionEvent event) {
		getStage().close();
	}

	/** After the dialog is hidden: the queued temp files are removed. */
	public void onHidden() {
		for (String f : files)
			new File(f).delete();
		files.clear();
	}
}
