/**
 * Four int cell fields, zero at creation; the GameCanvas argument is unused.
 */
public final class Region
{
   
   public Region(GameCanvas parent) {  }
   
   
   int cellX;
   int cellY;
   int cellW;
   int cellH;
      
};
