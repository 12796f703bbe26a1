package unnamed;

/** Stands in for Kotlin's sequences that cut themselves short (DropTakeSequence). */
public interface TakeableSequence {
   /**
    * Unlike Kotlin's take(n), takes no count.
    */
   ElementSequence take();
}
