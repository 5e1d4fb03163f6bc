package com.quanenix.burn.model;

/**
 * Pairs a name with a two-state GREEN/RED status; both fields are null until set.
 */
public class dqInfo {
    private String name;
    private STATU statu;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public STATU getStatu() {
		return statu;
	}
	public void setStatu(STATU statu) {
		this.statu = statu;
	}
    
    
    public enum STATU{
    	GREEN,
    	RED;
    }
    
}
