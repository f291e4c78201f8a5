// Stand-in of the host platform: functional interface taking one value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {

    void accept(T t);
}
