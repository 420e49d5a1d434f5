/*
 * Tests the element-context algebra with two test keys, their elements and one element under
 * InterceptorKey. It covers plus, get, minusKey, equality and hashing, and the AndroidUtils
 * combine and merge helpers. Each Element prints as its name, so the string assertions check the
 * order of elements in a context.
 */
package app.coroutine.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.rennera.util.AndroidUtils;

import org.junit.Test;

public class ContextTest {
    static final class Key implements ContextKey {
    }

    static final class Element extends AbstractContextElement {
        final String name;

        Element(ContextKey key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final Key ka = new Key();
    final Key kb = new Key();
    final Element a = new Element(ka, "a");
    final Element b = new Element(kb, "b");
    final Element interceptor = new Element(InterceptorKey.instance, "i");

    @Test
    public void combinedContextAgreesOnGetMinusKeyFoldEqualsAndHash() {
        // Two elements with different keys combine and print in the order they were added.
        ElementContext ab = a.plus(b);
        assertEquals("[a, b]", ab.toString());
        assertSame(b, ab.get(kb));
        // Key does not override equals, so a fresh Key matches nothing and get returns null.
        assertNull(ab.get(new Key()));
        assertSame(a, ab.minusKey(kb));
        // Equality and hash ignore order: b.plus(a) equals a.plus(b).
        assertEquals(ab, b.plus(a));
        assertEquals(ab.hashCode(), b.plus(a).hashCode());
        // The interceptor ends up last even when it is the left operand.
        assertEquals("[a, b, i]", AndroidUtils.combineContexts(interceptor.plus(a), b).toString());
    }

    @Test
    public void plusReplacesTheSameKeyAndKeepsTheInterceptorLast() {
        Element a2 = new Element(ka, "a2");
        // Adding a2 under ka drops a and appends a2, so b moves to the front.
        assertEquals("[b, a2]", a.plus(b).plus(a2).toString());
        assertEquals("[a, i]", interceptor.plus(a).toString());
        assertEquals("[a, b, i]", a.plus(interceptor).plus(b).toString());
        Element i2 = new Element(InterceptorKey.instance, "i2");
        // A second interceptor replaces the first but keeps the last position.
        assertEquals("[a, b, i2]", a.plus(interceptor).plus(b).plus(i2).toString());
    }

    @Test
    public void minusKeyEmptyAndEquality() {
        Element c = new Element(new Key(), "c");
        ElementContext abc = a.plus(b).plus(c);
        assertEquals("[a, c]", abc.minusKey(kb).toString());
        // Removing a key that is absent returns the same instance rather than a copy.
        assertSame(abc, abc.minusKey(new Key()));
        // Removing the only element's key gives the empty singleton.
        assertSame(EmptyContext.INSTANCE, a.minusKey(ka));
        assertSame(a, a.minusKey(kb));
        assertSame(abc, AndroidUtils.combineContexts(abc, EmptyContext.INSTANCE));
        assertSame(a, AndroidUtils.mergeContext(a, EmptyContext.INSTANCE));
        assertSame(abc, EmptyContext.INSTANCE.plus(abc));
        // A different key or an extra element makes contexts unequal.
        assertNotEquals(a.plus(b), a.plus(c));
        assertNotEquals(a.plus(b), abc);
        assertEquals(abc, c.plus(b).plus(a));
    }
}
