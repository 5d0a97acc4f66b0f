/*
 * Maps a camera zoom value to one of five tiers, from FARTHEST to CLOSEST.
 */
package ca.synoza.clientapp_bh;

public enum ZOOM_LEVEL {
    FARTHEST, FAR, DEFAULT, CLOSE, CLOSEST;
    /**
     * Each lower bound is inclusive: 8.99 gives FARTHEST, 12 gives DEFAULT, and 14.5 gives
     * CLOSEST.
     */
    public static ZOOM_LEVEL fromFloat(float zoom){
        ZOOM_LEVEL tier;
        if(zoom < 9f)
            tier = FARTHEST;
        else if(zoom < 12f)
            tier = FAR;
        else if(zoom < 13f)
            tier = DEFAULT;
        else if(zoom < 14.5f)
            tier = CLOSE;
        else
            tier = CLOSEST;
        return tier;
    }
}
