/**
 * Node holding an integer value.
 */
class Node
{
    Node()
    {
        // Starts at 1 so that multiplying in other nodes leaves just their product; overflow
        // wraps.
        this(1);
    }

    Node(int p_value)
    {
        value = p_value;
    }

    /** Multiplies the value of this node by the value of another. */
    void multiplyBy(Node p_node)
    {
        value *= p_node.value;
    }

    /** The value of another node. */
    final int factorOf(Node p_node)
    {
        return p_node.value;
    }

    /** The value. */
    int value = 0;
}
