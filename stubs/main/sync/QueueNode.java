// Stand-in for a coroutine library's queue type that AndroidUtils' abstract members name; nothing
// calls or implements them.
package sync;

public final class QueueNode {
}
