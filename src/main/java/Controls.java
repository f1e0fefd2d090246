/**
 * Bare field container; the GameCanvas constructor argument is ignored and never stored.
 */
public final class Controls
{

   
   public Controls( GameCanvas parent ) {  }

   
   boolean enabled;
   
   short startX;
   short startY;
   boolean hit;
   short delay;
   
} ;
