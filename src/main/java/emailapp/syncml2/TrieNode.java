package emailapp.syncml2;

/**
 * Node of Compressor's token trie. The children sit in a hash table of prime size, and the
 * entries of one slot are chained through next.
 */
final class TrieNode {

    char symbol;
    // index of the token that ends at this node, or whose tail starts at restPos; -1 if none
    int tokenIndex = -1;
    // position in the token where the rest is matched against the token text; -1 if none
    int restPos = -1;
    TrieNode[] children;
    int size;
    TrieNode next;

    TrieNode() {
    }

    int slot(char c) {
        // A char is never negative, so the slot falls in 0..size-1. size must be positive or this
        // throws ArithmeticException.
        return c % size;
    }

    TrieNode child(char c) {
        // Returns null when no node in the slot's chain has symbol c.
        TrieNode node = children[slot(c)];
        while (node != null && node.symbol != c) {
            node = node.next;
        }
        return node;
    }
}
