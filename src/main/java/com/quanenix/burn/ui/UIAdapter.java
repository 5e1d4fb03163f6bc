/*
 * Gives each IUIAdapter callback declared here an empty body, so calling any of them has no
 * effect. A subclass overrides only the callbacks it needs, and a plain instance can be passed
 * wherever an adapter is required but no widget should react.
 */
package com.quanenix.burn.ui;

import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.devices.IUIAdapter;

/**
 * UI basic interface adapter. You can extends it if you only need dedicated
 * interface.
 * 
 */
public class UIAdapter implements IUIAdapter {
    
    @Override
    public void disableSerialSelection() {
    }
    
    @Override
    public void enableSerialSelection() {
    }
    
    @Override
    public void disableReloadButton() {
    }
    
    @Override
    public void enableReloadButton() {
    }
    
    @Override
    public void disableServerIPSelection() {
    }
    
    @Override
    public void enableServerIPSelection() {
    }
    
    @Override
    public void disableLocalChange() {
    }
    
    @Override
    public void enableLocalChange() {
    }
    
    @Override
    public void disableBoradChange() {
    }
    
    @Override
    public void enableBoradChange() {
    }
    
    /**
     * The partition is ignored and nothing is highlighted.
     */
    @Override
    public void highLight(PartitionItem part) {
    }
}
