/**
 * Holds a four-element int array and bound fields, all starting at zero; the constructor ignores
 * GameCanvas.
 */
public final class Scoreboard {
   
    
  public Scoreboard(GameCanvas parent ) { }
    
   
    int[] values = new int[4];
    
    short kind;
    
     int total;
    
     
     int minimum;
     int maximum;
    
   
    int right;
    int top;
    int bottom ;
     int left;
} ;
