/*
 * Plain holder for a sign-in action flag and a total points count. The count starts at -1 until
 * setmTotalpoints is called, and the flag starts false.
 */
package com.midero.uplus.model;

public class SinginInfo {
	
	private boolean ifhasSigninAction;
	private int mTotalpoints=-1;
	
    
    public boolean isIfhasSigninAction() {
        return ifhasSigninAction;
    }
    public void setIfhasSigninAction(boolean ifhasSigninAction) {
        this.ifhasSigninAction = ifhasSigninAction;
    }
    public int getmTotalpoints() {
        return mTotalpoints;
    }
    public void setmTotalpoints(int mTotalpoints) {
        this.mTotalpoints = mTotalpoints;
    }
	
}
