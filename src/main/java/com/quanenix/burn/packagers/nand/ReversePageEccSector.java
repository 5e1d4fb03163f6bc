/*
 * Holds a mutable record linking a NAND IP number, a page type and an ECC type to a reverse_sec
 * count, exposing each field through an unchecked getter and setter.
 */
package com.quanenix.burn.packagers.nand;

import com.quanenix.burn.packagers.nand.ecc.ECCType;

public class ReversePageEccSector {

	private int nandip;
	private PageType pagetype;
	private ECCType ecctype;
	private int reverse_sec;

	/**
	 * Stores the arguments as given, with no null or range checks, so a caller can build an entry
	 * with null page or ECC types.
	 */
	public ReversePageEccSector(int nandip, PageType pagetype,
			ECCType ecctype, int reverse_sec) {
		super();
		this.nandip = nandip;
		this.pagetype = pagetype;
		this.ecctype = ecctype;
		this.reverse_sec = reverse_sec;
	}

	public int getNandip() {
		return nandip;
	}

	public void setNandip(int nandip) {
		this.nandip = nandip;
	}

	public PageType getPagetype() {
		return pagetype;
	}

	public void setPagetype(PageType pagetype) {
		this.pagetype = pagetype;
	}

	public ECCType getEcctype() {
		return ecctype;
	}

	public void setEcctype(ECCType ecctype) {
		this.ecctype = ecctype;
	}

	public int getReverse_sec() {
		return reverse_sec;
	}

	public void setReverse_sec(int reverse_sec) {
		this.reverse_sec = reverse_sec;
	}
}
