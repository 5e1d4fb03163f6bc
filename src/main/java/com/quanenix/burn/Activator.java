/*
 * Holds the plug-in's shared state: a static instance that is set in start and cleared in stop,
 * the current fastboot event, and a set of saveables. getImage loads bundle images through the
 * workbench when it is running. Otherwise it rebuilds a file URL from the class location. start
 * also registers the shutdown listener, creates the log directory and deletes an oversized log
 * file. stop clears the instance before the console.
 */
package com.quanenix.burn;

import com.quanenix.burn.consoles.FastbootConsoleFactory;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.devices.ISaveable;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.utilitily.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * com.quanenix.burn Activator
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.quanenix.burn"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	/**
	 * Filled through add; a HashSet keeps equal saveables only once, and getSaveables hands out
	 * this same set.
	 */
	private HashSet<ISaveable> saveables = new HashSet<ISaveable>();

	/**
	 * Construction.
	 */
	public Activator() {
		super();
	}

	/**
	 * Returns null when the class location is unknown, the URL is malformed, the stream fails, or
	 * the workbench finds no descriptor.
	 */
	public static Image getImage(String imagePath) {
	    ImageDescriptor imageDesc = null;
	    if (! PlatformUI.isWorkbenchRunning()) {
	      URL url = Activator.class.getResource(".");
	      if (url == null) {
	            return null;
	        }
	      String urlStr = url.toString();
	      int index = urlStr.indexOf(PLUGIN_ID);
	      // Keeps the URL up to and including the first occurrence of the plug-in ID, then appends
	      // the path with exactly one leading slash; "icons/a.png" and "/icons/a.png" both end as
	      // ".../com.quanenix.burn/icons/a.png".
	      urlStr = urlStr.substring(0, index + PLUGIN_ID.length());
	      urlStr += (imagePath.startsWith("/") ? imagePath : "/" + imagePath);
	      try {
	        url = new URL(urlStr);
	        InputStream sourceStream = url.openStream();
	        ImageData source = new ImageData(sourceStream);
	        // The mask comes from the source image so its transparent pixels stay transparent.
	        ImageData mask = source.getTransparencyMask();
	        return new Image(null, source, mask);
	      } catch (MalformedURLException e) {
	      } catch (IOException e) {
	      }
	    } else {
	      imageDesc = imageDescriptorFromPlugin(PLUGIN_ID, imagePath);
	    }
	    if (imageDesc == null) {
	        return null;
	    }
	    return imageDesc.createImage();
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set first, so getDefault already works when the listener and the log code run.
		setPlugin(this);
		PlatformUI.getWorkbench().addWorkbenchListener(new FastbootWorkbenchListener());
		try {
            File dir = Log.getLogFileDir().toFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = Log.getLogFile().toFile();
            // The limit is 256 * 1024 * 1024 = 268,435,456 bytes. Any failure in this log
            // housekeeping is swallowed, so startup still completes.
            if (file.exists() && file.length() > (256 * 1024 * 1024)) {
                FileUtils.deleteFile(file);
            }
        } catch (Exception e) {
        }
		
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null for the rest of shutdown.
		setPlugin(null);
		super.stop(context);
		FastbootConsoleFactory.clearConsole();
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * Current operation; FastbootWorkbenchListener reads its type on shutdown and nulls it once
	 * exit is allowed.
	 */
	private FastbootEvent event;
	
	public FastbootEvent getEvent() {
        return event;
    }

    public void setEvent(FastbootEvent event) {
        this.event = event;
    }
	
	public void add(ISaveable saveable) {
		this.saveables.add(saveable);
	}
	
	public HashSet<ISaveable> getSaveables() {
		return saveables;
	}

	public static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}
}
