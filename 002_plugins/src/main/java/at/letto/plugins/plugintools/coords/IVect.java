package at.letto.plugins.plugintools.coords;

import at.letto.math.vektor.Vekt2D;

/**
 * IVect, bedingt aehnlich wie Vect, allerdings mit nur 2 ganzzahligen DIMENSIONEN
 * Pixelkoordinaten mit Ursprung links oben, x nach rechts, y nach unten
 *
 */
public class IVect {
  /**
   * Immutable; add, sub, clone and the static helpers always return new instances.
   */
  public final int x,y;
  public static IVect N = new IVect();
  
  public IVect() {
      this.x=0; 
      this.y=0;
  }  
  public IVect(int x, int y) {
      this.x=x; 
      this.y=y;
  }  
  
  @Override
  public IVect clone() {
      return new IVect(x,y);
  }
  
  /**
   * 
   * @return Vekt2D
   */
  public Vekt2D Vekt2D() {return new Vekt2D(x,y);}
  
  /**
   * Vector-Addition
   * @param v
   */
  public IVect add(IVect v) {
      return new IVect(x+v.x,y+v.y);
  }
  
  /**
   * Vector-Subtraktion
   * @param v
   */
  public IVect sub(IVect v) {
      return new IVect(x-v.x,y-v.y);
  }
  
  /**
   * 
   * @param p1
   * @param p2
   * @return  Abstandsquadrat von P1 zu P2
   */
  public static int distanceQuadrat(IVect p1,IVect p2) {
      // Pure int arithmetic; a coordinate difference above 46340 overflows its square.
      return (p1.x-p2.x)*(p1.x-p2.x)+(p1.y-p2.y)*(p1.y-p2.y);
  }
    
  /**
   * NormalVector
   * @param v
   * @return   linker Normalvektor bezogen auf den vorgegebenen Richtungsvektor v
   */
  public static IVect normalVector(IVect v) {
      // Rotates by 90 degrees at equal length: (3,4) gives (-4,3).
      return new IVect(-v.y,v.x);
  }
  
  /**
   * setLength of IVect to l
   * @param v   richtungs-vektor
   * @param l   gewuenschte Laenge
   */
  public static IVect setLength(IVect v, int l) {
      // Components are truncated: (3,4) with l=10 gives (6,8), but (1,1) gives (7,7). A zero
      // vector yields (0,0).
      double f = l / Math.sqrt(v.x*v.x+v.y*v.y);
      return new IVect((int)(v.x*f),(int)(v.y*f));
  }
  
}
