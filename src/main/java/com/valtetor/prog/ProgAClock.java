/*
 * Clip with id 2 and type 1; its global initialisation pushes nothing, and its data call hands
 * ProgClip a null actor.
 */
package com.valtetor.prog;

public class ProgAClock extends ProgClip
{
	public ProgAClock()
	{
		mId = 2;
		mType = 1;
	}
	
	public byte[] getData(GlobalInfo mGlobalInfo)
	{
		byte[] data = null;
		
		if(mWidth <= 0 || mHeight <= 0) return null;
		
		// ProgClip.getData returns null for a null actor, so this returns null even when the size
		// checks pass.
		data = super.getData(null);

		return data;
	}

	public void initGlobal(GlobalInfo tGlobalInfo)
	{
	}
}
