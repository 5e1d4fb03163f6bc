package com.quanenix.burn.model;

import java.util.List;

/**
 * Holds four text fields (init, acordqs, zq, dq), a list of error strings, a list of dqInfo
 * entries and a three-state status, all null until set. The lists are stored and returned as the
 * same references, so changes made by a caller show through. Its STATU adds GREY to the GREEN and
 * RED of dqInfo's, and the two enums are separate types, so one cannot be assigned to the other.
 */
public class phyInfo {
    private String init;
    private String acordqs;
    private String zq;
    private String dq;
    private List<String> dqErrList;
    private List<dqInfo> dqInfoList;
    private STATU statu;
	public List<String> getDqErrList() {
		return dqErrList;
	}
	/**
	 * Keeps the caller's list itself rather than a copy, unlike BadBlockModel's array.
	 */
	public void setDqErrList(List<String> dqErrList) {
		this.dqErrList = dqErrList;
	}
	public List<dqInfo> getDqInfoList() {
		return dqInfoList;
	}
	public void setDqInfoList(List<dqInfo> dqInfoList) {
		this.dqInfoList = dqInfoList;
	}
	public String getInit() {
		return init;
	}
	public void setInit(String init) {
		this.init = init;
	}
	public String getAcordqs() {
		return acordqs;
	}
	public void setAcordqs(String acordqs) {
		this.acordqs = acordqs;
	}
	public String getZq() {
		return zq;
	}
	public void setZq(String zq) {
		this.zq = zq;
	}
	public String getDq() {
		return dq;
	}
	public void setDq(String dq) {
		this.dq = dq;
	}
	public STATU getStatu() {
		return statu;
	}
	public void setStatu(STATU statu) {
		this.statu = statu;
	}
    /**
     * The declaration order fixes ordinal() at 0 for GREY, 1 for GREEN and 2 for RED.
     */
    public enum STATU{
    	GREY,
    	GREEN,
    	RED;
    	
    }
    
}
