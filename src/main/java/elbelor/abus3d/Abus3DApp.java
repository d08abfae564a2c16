/*
 * Starts the ABUS 3D JavaFX application as an RMI plugin. start first checks the required
 * libraries and sets up logging, then exits if its plugin port is already taken. It next exports
 * its own stub through PluginStubSvr and looks up the host's stub through PluginStubClt, and only
 * then builds the FXML scene and controller. Seg3DSet is shared state: it receives the host's
 * maximum series number during binding and the controller once that exists. Window events go to
 * Abus3DCtr, and after the stage is shown a connected host is told the window is open.
 */
package elbelor.abus3d;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import elbelor.abus3d.ctr.Abus3DCtr;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Config;
import elbelor.cmn.ExtCmdLoader;
import elbelor.dcm.DcmVtkLib;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;
import elbelor.net.PortOccupancy;
import elbelor.util.EtcUtil;
import elbelor.util.ScreenPositionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Abus3DApp extends Application {

	static {
		DcmVtkLib.vtkgdcmLibInit();
	}
	protected static Logger log	= LoggerFactory.getLogger(Abus3DApp.class);

	public static void main(String[] args) {
		// Any exception that escapes a thread is only logged at trace level and printed; the
		// process keeps running.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			log.trace("uncaughtException : {}", e);
			e.printStackTrace();
			}
		});
		Application.launch(args);
	}

	private Abus3DCtr	abus3dCtr	= null;

	private boolean		bFirstShown	= true;

	@Override
	public void start(Stage stg) throws Exception {

		ExtCmdLoader.getInstance().initialize();
		Seg3DSet.getInstance();
		checkLibrary();
		logsetting();
		
		PluginStubClt stub = PluginStubClt.getInstance();
		// This is the same value as PluginStubSvr's default port, which rmiBind binds later, so
		// the check runs before this process binds anything itself.
		final int pluginRmiPort = 32315;
		// ポートが使用中なら既に起動しているので終了する
		if ( PortOccupancy.isPortOpen(pluginRmiPort) ) {
			MyFxAlert.showErrBox( "ABUS is already in execute." );
			Runtime.getRuntime().exit(0);
		}
		Application.Parameters params = getParameters();
		String stubnm = "MVWPLUGIN1";
		String sport = "32311";
		List<String> prs = params.getRaw();
		// The first two raw arguments, name then port, choose the host stub to look up. With fewer
		// than two, both defaults stay, so a single argument is ignored.
		if ( prs.size() >= 2 ) {
			stubnm	= prs.get(0);
			sport = prs.get(1);
		}
		// The result is not checked, so startup goes on whether or not binding and lookup worked.
		rmiBind( stub, stubnm, sport );

		URL fxml = getClass().getResource("/elbelor/abus3d/vw/Abus3D.fxml");
		URL css = getClass().getResource("/res/abus3d.css");
		// Builds the scene at 1170 by 800 with the stylesheet; a null result means the FXML or its
		// controller could not be created.
		abus3dCtr = (Abus3DCtr) MyFxSceneController.create(fxml, stg, 1170.0, 800.0, css, true);
		// Ends the process without showing the stage, so the RMI binding made above goes with it.
		if (abus3dCtr == null) {
			String s = "Failed to create controller. Check " + fxml.toString() + "and it's controller";
			Alert runtimeErrorAlert = new Alert(Alert.AlertType.ERROR);
			runtimeErrorAlert.setResizable(true);
			if (EtcUtil.getOwner() != null)
				runtimeErrorAlert.initOwner(EtcUtil.getOwner());
			runtimeErrorAlert.setTitle("Run error");
			runtimeErrorAlert.setHeaderText("error");
			runtimeErrorAlert.setContentText(s);
			runtimeErrorAlert.showAndWait();
			Runtime.getRuntime().exit(1);
			return;
		}
		// This comes after the null check, so Seg3DSet only ever gets a real controller.
		Seg3DSet.getInstance().setCtr(abus3dCtr);

		stg.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				// Saves the window position before the controller shuts the application down.
				ScreenPositionUtil.saveScreenPosition(stg, ScreenPositionUtil.PluginName.abus);
				abus3dCtr.closeApp();
			}
		});
		stg.setOnShown(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				// The flag makes onFirstShown run on the first show only. Every show, the first
				// included, then reports onShown(true), and hiding reports onShown(false).
				if (bFirstShown) {
					abus3dCtr.onFirstShown();
					bFirstShown = false;
				}
				abus3dCtr.onShown(true);
			}
		});
		stg.setOnHiding(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				abus3dCtr.onShown(false);
			}
		});
		// afterInit runs before the first show, so it precedes the onFirstShown call made by the
		// shown handler.
		abus3dCtr.afterInit();
		ScreenPositionUtil.restoreScreenPosition(stg, null, false, ScreenPositionUtil.PluginName.abus);
		stg.show();
		// The configured position is applied after show, on top of the position restored above.
		String strPosition = Config.getInstance().getString("abus3d/geometry/position");
		ScreenPositionUtil.setStagePosition(strPosition, stg);

		// The host is notified only when the client stub reports a connection.
		if ( stub.isConnected() ) {
			IRmiStubPduPlugin ipdu = stub.getPduObj();
			ipdu.plugin_isABUSOpened(true);
		}
		
	}
		
    /**
     * Loads each class in the map without initialising it. The first class that is not found ends
     * the check, and a dialog names that class and the jar expected to hold it. Startup continues
     * after the dialog. HashMap order is not fixed, so when several classes are missing, which one
     * is reported can vary.
     */
    private void checkLibrary() {
        Map<String,String> classmap = new HashMap<String,String>();
        classmap.put( "org.controlsfx.dialog.Wizard", "controlsfx-11.1.1.jar" );
        classmap.put( "org.apache.commons.cli.Option", "commons-cli-1.5.0.jar" );
        classmap.put( "org.dcm4che3.data.Tag", "dcm4che-core-5.26.0.jar ?" );
        classmap.put( "org.dcm4che3.image.BufferedImageUtils", "dcm4che-image-5.26.0.jar ?" );
        classmap.put( "org.dcm4che3.net.Association", "dcm4che-net-5.26.0.jar" );
        classmap.put( "org.dcm4che3.imageio.codec.Transcoder", "dcm4che-imageio-5.26.0.jar" );
        classmap.put( "org.dcm4che3.opencv.NativeImageReader", "dcm4che-imageio-opencv-5.26.0.jar / weasis-core-img-4.5.5.jar" );
        classmap.put( "org.dcm4che3.net.Association", "dcm4che-net-5.26.0.jar" );
        classmap.put( "org.dcm4che3.tool.getscu.GetSCU", "dcm4che-tool-getscu-5.26.0.jar" );
        classmap.put( "org.dcm4che3.tool.storescu.StoreSCU", "dcm4che-tool-storescu-5.26.0.jar" );
        classmap.put( "org.opencv.videoio.Videoio", "opencv-455.jar / opencv-455.dll" );
        classmap.put( "com.google.gson.Gson", "gson-2.9.0.jar" );
        classmap.put( "org.apache.pdfbox.pdfparser.COSParser", "pdfbox-app-2.0.23.jar" );
        classmap.put( "org.slf4j.LoggerFactory", "slf4j-api-1.7.36.jar slf4j-nop-1.7.36.jar" );
        classmap.put( "ch.qos.logback.classic.Logger", "logback-core-1.2.11.jar logback-classic-1.2.11.jar" );
        classmap.put( "vtk.vtkExodusIIReader", "vtk.jar" );
        String class_name	= "";
        String library_name = "";
        try {
            for ( Map.Entry<String,String> entry :  classmap.entrySet() ) {
                class_name		= entry.getKey();
                library_name	= entry.getValue();
                Class.forName( class_name, false, this.getClass().getClassLoader() );
            }

        } catch (ClassNotFoundException e) {
            log.trace( "no library : " + class_name );

            Alert alert = new Alert(Alert.AlertType.ERROR);
            if (EtcUtil.getOwner() != null)alert.initOwner(EtcUtil.getOwner());
            alert.setResizable(true);
            alert.setTitle( "ABUS 3D : No library" );
            alert.setHeaderText( "Cannot call '" + class_name + "' class" );
            alert.setContentText( "The '" + library_name + "' file does not exist" );
            alert.showAndWait();
        }
    }

    /**
     * Replaces the logback configuration with abus3d_log_config.xml from the working directory.
     * The context is reset only after the file opens, so a missing file leaves the current
     * configuration in place. That failure, and any other one, including a failed cast when slf4j
     * is not bound to logback, is ignored.
     */
    protected void logsetting() {
        try {
            LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
            JoranConfigurator configurator	= new JoranConfigurator();
            String strbuf	= System.getProperty("user.dir") + "\\abus3d_log_config.xml";
            try (FileInputStream configStream = new FileInputStream( strbuf )) {
                loggerContext.reset();
                configurator.setContext(loggerContext);
                configurator.doConfigure(configStream);
            }
        } 
        catch (Exception ex) {
        }
        // 30日より前の日付のログファイルは消す
        EtcUtil.removeOldLog( "c:/pacsdata/log/Abus3d_LOG/", 30);
    }

    /**
     * A null or blank name or port falls back to MVWPLUGIN1 or 32311. A port that converts to zero
     * or less returns false without a lookup; otherwise the lookup's own result is returned.
     */
    public static boolean rmiLookup(PluginStubClt stub, String stubnm, String stubPort ) {
    	if (stubnm == null
    			|| stubnm.isBlank()
    			)
    		stubnm = "MVWPLUGIN1";
    	if (stubPort == null
    			|| stubPort.isBlank()
    			)
    		stubPort = "32311";
    	int rmiport = EtcUtil.safeCastInt( stubPort );
    	if ( rmiport <= 0 )
    		return false;
    	return stub.lookup( stubnm, rmiport );
    }
    
    /**
     * Binds this process's own stub under PluginStubSvr's stored name and port, which the
     * arguments do not affect; the arguments only choose the host stub to look up. Returns false
     * only when that bind fails.
     */
    public boolean rmiBind(PluginStubClt stub, String stubnm, String stubPort ) {
    	boolean bBindSuccess = false;
    	PluginStubSvr pluginStubSvr = PluginStubSvr.getInstance();	
		bBindSuccess = pluginStubSvr.bind(pluginStubSvr.getStubName(), pluginStubSvr.getRmiPort());
		if (!bBindSuccess)
			return false;
		// The lookup's result is not used; the code goes straight to getPduObj, and only a
		// non-null stub is used.
		rmiLookup(stub, stubnm, stubPort);
		IRmiStubPduPlugin ipdu = stub.getPduObj();
		if (ipdu != null) {
			Seg3DSet seg3Dset = Seg3DSet.getInstance();
			try {
				// Copies the host's maximum series number into Seg3DSet. A remote failure here is
				// printed and leaves the return value true.
				seg3Dset.setMaxSeriesNo(ipdu.plugin_getMaxSeriesNo());
				bBindSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bBindSuccess;
    }

}
