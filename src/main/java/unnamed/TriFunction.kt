/*
 * Declares a three-argument function type whose compute returns R.
 */
package unnamed

interface TriFunction<P1, P2, P3, out R> : Function<R> {
    fun compute(param1: P1, param2: P2, param3: P3): R
}
