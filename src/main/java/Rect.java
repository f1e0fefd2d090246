      /**
       * Width, height and origin fields start at zero; the constructor ignores GameCanvas.
       */
      public final class Rect
{ 
    public Rect( GameCanvas parent )
    {
        }
    
   
   int width;
   int height;
            
   int originX;
   int originY;
} ;
