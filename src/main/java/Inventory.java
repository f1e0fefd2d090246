  /**
   * Holds an Enemy array, left null, plus byte index and count fields.
   */
  public final class Inventory
{
  public Inventory(GameCanvas parent) {  }
   
   Enemy[] items;
   byte index;
   byte count;
   
}
