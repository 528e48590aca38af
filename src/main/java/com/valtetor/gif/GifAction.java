/*
 * Declares one callback taking a status flag and a frame index.
 */
package com.valtetor.gif;

public interface GifAction{
     public void parseOk(boolean parseStatus,int frameIndex);
}
