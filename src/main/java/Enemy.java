    /**
     * Holds package-visible frame, state, speed, direction and visibility fields at their
     * defaults; the constructor ignores its GameCanvas argument.
     */
    public final class Enemy 
    {
        
       
        
     public Enemy(GameCanvas parent) { }
     
     
     // frames
     short[] frames;
     short frame;
     
     // basic attributes
     byte state;
     byte speed;
     byte dir;
     
     // visibility
     boolean visible;
     
    };
