/**
 * Plain state holder whose constructor ignores its GameCanvas argument and sets nothing.
 */
public final class Camera
{
         
    
   public Camera(GameCanvas parent) {   }
   
   
   boolean ready;
   int limit;
   int tick;
   boolean done;
   
};
