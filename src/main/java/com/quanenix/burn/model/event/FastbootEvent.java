package com.quanenix.burn.model.event;

import com.quanenix.burn.model.define.IBurner;

/**
 * The result of one operation of a burner: the burner, the event type, success, user cancel, message and total time.
 */
public class FastbootEvent {

	private IBurner burner;
	private EventType type;
	private boolean success;
	private boolean userCanceled;
	private String message;
	private String totalBurnTime;

	/**
	 * Starts a new operation: sets the type and clears the last result. The burner is kept (callers set it before the
	 * burner runs).
	 */
	public void init(EventType type) {
		this.type = type;
		this.success = false;
		this.userCanceled = false;
		this.message = null;
		this.totalBurnTime = null;
	}

	public IBurner getBurner() {
		return burner;
	}

	public void setBurner(IBurner burner) {
		this.burner = burner;
	}

	/**
	 * @return the event type, null when no operation is running
	 */
	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isUserCanceled() {
		return userCanceled;
	}

	public void setUserCanceled(boolean userCanceled) {
		this.userCanceled = userCanceled;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTotalBurnTime() {
		return totalBurnTime;
	}

	public void setTotalBurnTime(String totalBurnTime) {
		this.totalBurnTime = totalBurnTime;
	}
}
