/*
 * Holds a device's manufacturing header (ids, versions, a serial-number range, a download mode)
 * together with its list of image maps. It also reports the total length of that header plus its
 * maps.
 */
package com.quanenix.burn.packagers.pro;

import com.quanenix.burn.model.define.IBurner;

import java.util.ArrayList;

public class UsbManuInfo
{
    int manuId;
    int hardVersion;
    int softVersion;
    int snStart;
    int snEnd;
    DownloadType downloadType;
    int reserved;
    
    ArrayList<UsbImageMap> imageMaps;
    
    public UsbManuInfo(){}
    
    public UsbManuInfo(int mid,int hVer,int sVer,int snSt,int snEd,int resrv){
        manuId = mid;
        hardVersion = hVer;
        softVersion = sVer;
        snStart = snSt;
        snEnd = snEd;
        // The parameterised constructor always picks BASIC. The no-argument constructor leaves
        // downloadType null.
        downloadType = DownloadType.BASIC;
        reserved = resrv;
    }
    
    /**
     * The result is 30 plus 32 for each map, so two maps give 30 + 64 = 94. setImageMaps must have
     * been called first, because imageMaps is null until then and size() would throw.
     */
    public int getLength(IBurner burner){
        return 30 + 32*imageMaps.size();
    }
    
    public ArrayList<UsbImageMap> getImageMaps()
    {
        return imageMaps;
    }

    public void setImageMaps(ArrayList<UsbImageMap> maps)
    {
        this.imageMaps = maps;
    }
}
