package mellalix.util;

import gate.Annotation;

import java.util.Comparator;

/** Orders annotations by start offset, then by end offset.
 */
public class OffsetComparator implements Comparator<Annotation> {

  @Override
  public int compare(Annotation a1, Annotation a2) {
    int c = a1.getStartNode().getOffset().compareTo(a2.getStartNode().getOffset());
    if (c != 0)
      return c;
    // Equal spans compare as 0, so a TreeSet ordered by this keeps one annotation per span.
    return a1.getEndNode().getOffset().compareTo(a2.getEndNode().getOffset());
  }
}
