package com.quanenix.burn.serial.workers;

import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;

import java.io.IOException;
import java.util.TooManyListenersException;

/** <p>Description: burner worker function interface</p>
 *
 */
public interface IBurnerWorker {

	/**
	 * Create the connection between the board and the PC.
	 * @param comName port name
	 * @return the opened serial port
	 * @throws IOException 
	 * @throws TooManyListenersException 
	 */
	public SerialPort createConnection(String comName) throws IOException, TooManyListenersException;

	/**
	 * Close the current connection between the board and the PC.
	 * @return whether the connection was closed
	 */
	public boolean close();

	/**
	 * Run the burn function of this worker.
	 * @param fastbootBase 
	 * burner
	 * @param config 
	 * local configuration
	 * @param boardConfig 
	 * board configuration
	 * @return 
	 * the execution status
	 */
	public boolean burn(IBurner fastbootBase, LocalConfig config, BoardConfig boardConfig);

	/**
	 * Set the progress monitor used to check whether the user cancelled.
	 * @param progressMonitor
	 */
	public void setProgressMonitor(IFastbootProgressMonitor progressMonitor);

}
