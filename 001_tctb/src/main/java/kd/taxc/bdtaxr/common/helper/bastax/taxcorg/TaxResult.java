/*
 * Wraps one query result of any type, which callers read back through getData.
 */
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

/**
 * 查询结果
 */
public class TaxResult<T> {
    private final T data;

    public TaxResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
