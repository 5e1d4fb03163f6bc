/*
 * Holds a flash's ECC type, page type and OOB size; only the OOB size can be changed after
 * construction. toString turns the two type codes into a short "page/ECC" label.
 */
package com.quanenix.burn.packagers.nand;

import com.quanenix.burn.packagers.nand.ecc.ECCType;

/**
 * 存储有关一个Flash的所有信息
 */
public class FlashOption {

    private ECCType eccType;
    private PageType pageType;
    private int oobSize;

    public FlashOption(ECCType ecc, PageType pagetype, int oobSize) {
        this.eccType = ecc;
        this.pageType = pagetype;
        this.oobSize = oobSize;
    }

    public ECCType getEccType(){
        return this.eccType;
    }

    public PageType getPageType(){
        return this.pageType;
    }

    public int getOOBSize(){
        return this.oobSize;
    }

    public void setOOBSize(int oobSize) {
        this.oobSize = oobSize;
    }

    @Override
    public String toString() {
        // Both pageType and eccType must be non-null here, since getValue is called on each.
        StringBuilder sb = new StringBuilder();
        // Page-type codes 0 to 6 map to labels; any other code falls back to "512B", the same as
        // code 0. Example: code 3 gives "8K".
        switch(pageType.getValue()) {
            case 0:
                sb.append("512B");
                break;
            case 1:
                sb.append("2K");
                break;
            case 2:
                sb.append("4K");
                break;
            case 3:
                sb.append("8K");
                break;
            case 4:
                sb.append("16K");
                break;
            case 5:
                sb.append("32K");
                break;
            case 6:
                sb.append("Last");
                break;
            default:
                sb.append("512B");
                break;
        }
        sb.append("/");
        // ECC codes 0 to 14 map to labels and unknown codes fall back to "NoECC"; with page code 1
        // and ECC code 3 the result is "2K/16bit1k".
        switch(eccType.getValue()) {
            case 0:
                sb.append("NoECC");
                break;
            case 1:
                sb.append("1bit");
                break;
            case 2:
                sb.append("4bit512");
                break;
            case 3:
                sb.append("16bit1k");
                break;
            case 4:
                sb.append("24bit1k");
                break;
            case 5:
                sb.append("40bit1k");
                break;
            case 6:
                sb.append("64bit1k");
                break;
            case 7:
                sb.append("8bit512");
                break;
            case 8:
                sb.append("13bit");
                break;
            case 9:
                sb.append("24bit1K");
                break;
            case 10:
                sb.append("27bit1K");
                break;
            case 11:
                sb.append("41bit1K");
                break;
            case 12:
                sb.append("60bit1K");
                break;
            case 13:
                sb.append("80bit1K");
                break;
            case 14:
                sb.append("Last");
                break;
            default:
                sb.append("NoECC");
        }
        return sb.toString();
    }

}
