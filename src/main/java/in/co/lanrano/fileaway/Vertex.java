/*
 * Holds a mutable 2D point used by the page-curl view, with value equality and a readable text
 * form.
 */
package in.co.lanrano.fileaway;

final class Vertex {
  public float x;
  public float y;
  final PageCurlView view;

  public Vertex(PageCurlView pageCurlView, float x, float y) {
    view = pageCurlView;
    this.x = x;
    this.y = y;
  }

  public final boolean equals(Object obj) {
    boolean flag = false;
    if (obj instanceof Vertex) {
      Vertex vertex = (Vertex) obj;
      // This is an exact float comparison: NaN coordinates never match, while 0.0 and -0.0 do.
      if (vertex.x == x && vertex.y == y)
        flag = true;
    }

    return flag;
  }

  public final String toString() {
    // Produces text such as "(1.0,2.5)".
    StringBuilder stringbuilder = (new StringBuilder("(")).append(x).append(",");
    return (stringbuilder.append(y).append(")").toString());
  }
}
