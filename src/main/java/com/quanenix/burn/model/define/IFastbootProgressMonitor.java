/*
 * Defines the progress and logging channel that burn, check, erase and upload operations report
 * through, and NullProgressMonitor, the implementation behind both shared constants. Every output
 * and event call branches on ToolUtils.isCmdLine(). In command-line mode, text goes to Log and
 * listeners are called at once on the calling thread. Otherwise, text goes to the Eclipse consoles
 * and listener calls are posted to the SWT display thread with asyncExec. begin() opens the
 * per-run log file that log() appends to, and finish() closes it, so log() writes only between
 * those two calls.
 */
package com.quanenix.burn.model.define;

import com.quanenix.burn.Activator;
import com.quanenix.burn.consoles.FastbootConsoleFactory;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.event.IFastbootEventListener;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * 进度信息抽象
 *
 */
public interface IFastbootProgressMonitor extends ILog{

	/**
	 * The two constants are separate instances, so listeners or a log file attached through one
	 * are not seen by the other.
	 */
	public static final IFastbootProgressMonitor PROGRESSMONITORCOMPOSITE	= new NullProgressMonitor();
	public static final IFastbootProgressMonitor PROGRESSMONITORCMDLINE		= new NullProgressMonitor();
	
	/**
	 * 添加一个事件监听器
	 * @param listener 监听器
	 */
	public void addListener(IFastbootEventListener listener);
	
	/**
	 * 移除一个事件监听器
	 * @param listener
	 */
	public void removeListener(IFastbootEventListener listener);
	
	/**
	 * 获取当前的烧写事件对象
	 * @return
	 */
	public FastbootEvent getEvent();
	
	/**
	 * 开始
	 */
	public void begin();
	
	/**
	 * 结束
	 */
	public void finish();
	
	/**
	 * 高亮
	 * @param part
	 */
	public void highlight(PartitionItem part);
	
	/**
	 * 设置长度
	 * @param length
	 */
	public void updateLength(long length);

	
	/**
	 * 输出日志记录
	 * @param log 日志信息
	 */
	public void log(String log);
	
	public static class NullProgressMonitor implements IFastbootProgressMonitor {

		/**
		 * With no pattern given, SimpleDateFormat uses the default locale's pattern; begin()
		 * writes one such timestamp at the head of each run's log file.
		 */
		public  SimpleDateFormat dateFormat = new SimpleDateFormat();
		/**
		 * One event object is reused across runs: begin() passes it to the Activator and the
		 * listeners, and finish() resets its type to null.
		 */
		private FastbootEvent event	= new FastbootEvent(); 
		/**
		 * Opened by begin() and closed by finish(); while it is null, log() writes nothing.
		 */
		private FileOutputStream LOG = null;
		
		@Override
		public FastbootEvent getEvent() {
			return event;
		}
		
		private List<IFastbootEventListener> listeners = new ArrayList<>();
		
		@Override
		public void addListener(IFastbootEventListener iFastbootEventListener) {
			if(iFastbootEventListener == null){
				return;
			}
			// contains compares with equals, so a listener equal to one already registered is not
			// added again and is notified only once per event.
			if(!listeners.contains(iFastbootEventListener)){
				listeners.add(iFastbootEventListener);
			}
		}

		@Override
		public void removeListener(IFastbootEventListener iFastbootEventListener) {
			if(iFastbootEventListener == null){
				return;
			}
			if(listeners.contains(iFastbootEventListener)){
				listeners.remove(iFastbootEventListener);
			}
		}


		@Override
		public void print(String str) {
			// Null text is dropped here and in each of the other print methods, so callers may
			// pass null without a check.
			if(str==null){
				return;
			}
			if(ToolUtils.isCmdLine()){
				Log.print(str);
			}else{
				// In GUI mode, plain text goes to the debug console, while error, warning and info
				// text go to separate streams of the default console.
				FastbootConsoleFactory.getDebugConsole().getDefaultStream().print(str);
			}
		}

		@Override
		public void println(String str) {
			if(str==null){
				return;
			}
			if(ToolUtils.isCmdLine()){
				Log.println(str);
			}else{
				FastbootConsoleFactory.getDebugConsole().getDefaultStream().println(str);
			}			
		}

		@Override
		public void error(String err) {
			if(err==null){
				return;
			}
			if(ToolUtils.isCmdLine()){
				Log.error(err);
			}else{
				FastbootConsoleFactory.getDefaultConsole().getReceivedStream().print(err);
			}
		}

		@Override
		public void errorln(String err) {
			if(err==null){
				return;
			}
			if(ToolUtils.isCmdLine()){
				Log.errorln(err);
			}else{
				FastbootConsoleFactory.getDefaultConsole().getReceivedStream().println(err);
			}
			
		}

		@Override
		public void warn(String warning) {
			if(warning==null){
				return;
			}
			if(ToolUtils.isCmdLine()){
				Log.warn(warning);
			}else{
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().print(warning);
			}			
		}

		@Override
		public void warnln(String warning) {
			if(warning==null){
				return;
			}
			if(ToolUtils.isCmdLine()){
				Log.warningln(warning);
			}else{
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().println(warning);
			}			
			
		}

		@Override
		public void info(String info) {
			if(info==null){
				return;
			}
			if(ToolUtils.isCmdLine()){
				Log.info(info);
			}else{
				FastbootConsoleFactory.getDefaultConsole().getInfoStream().print(info);
			}
			
		}

		@Override
		public void infoln(String info) {
			if(info==null){
				return;
			}
			if(ToolUtils.isCmdLine()){
				Log.infoln(info);
			}else{
				FastbootConsoleFactory.getDefaultConsole().getInfoStream().println(info);
			}
			
		}
		
		@Override
		public void begin() {
			
			try{
				if(ToolUtils.isCmdLine()){
					for(IFastbootEventListener l:listeners){
						l.started(getEvent());
					}
				}else{
					// The Activator receives the event immediately on the calling thread, while
					// the listeners are only told later on the display thread.
					if(event!=null){
						Activator.getDefault().setEvent(event);
					}
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							for(IFastbootEventListener l:listeners){
								l.started(getEvent());
							}
						}
					});
				}
			}finally{
				// Placed in finally so the log file is opened and stamped even if a listener
				// throws during command-line notification.
				try {
					LOG = Log.getLog();
					// Encoded with the file.encoding system property, so the bytes follow the
					// JVM's default charset.
					LOG.write((dateFormat.format(new Date())+"\n\r\n").getBytes(System.getProperty("file.encoding")));
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
		
		@Override
		public void finish() {
			
			try{
				if(ToolUtils.isCmdLine()){
					for(IFastbootEventListener l:listeners){
						l.finished(getEvent());
					}
					// Clearing the type after the listeners have run marks the shared event as
					// idle before the next begin().
					getEvent().setType(null);
					return;
				}
				Activator defaultActivator = Activator.getDefault();
				// Without a running Activator, the listeners are not told of the finish, but the
				// finally block still closes the log file.
				if(defaultActivator==null){
					return;
				}
				defaultActivator.setEvent(null);
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for(IFastbootEventListener l:listeners){
							l.finished(getEvent());
						}
						getEvent().setType(null);
					}
				});
				
			}finally{
				if(LOG!=null){
					try {
						LOG.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		@Override
		public void highlight(final PartitionItem part) {
			if(part==null){
				return;
			}
			// Listeners take a list of partitions, so the single item is wrapped in a one-element
			// list; it is final so the Runnable can capture it.
			final List<PartitionItem> list = new ArrayList<>();
			list.add(part);
			if(ToolUtils.isCmdLine()){
				for(IFastbootEventListener l:listeners){
					l.hightLight(list);
				}
			}else{
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for(IFastbootEventListener l:listeners){
							l.hightLight(list);
						}
					}
				});
			}
		}

		@Override
		public void updateLength(final long length) {
			if(ToolUtils.isCmdLine()){
				for(IFastbootEventListener l:listeners){
					l.updateLength(length);
				}
			}else{
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for(IFastbootEventListener l:listeners){
							l.updateLength(length);
						}
					}
				});
			}
		}

		@Override
		public void log(String log) {
			try {
				// Empty strings are skipped as well as null, and nothing is written until begin()
				// has set LOG.
				if(LOG != null && log != null && log.length() > 0){
					LOG.write(log.getBytes(System.getProperty("file.encoding")));
				}
			} catch (IOException e) {
			}
		}
	}
}
