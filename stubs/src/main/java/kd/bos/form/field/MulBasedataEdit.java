// Stand-in for the platform (kd.bos): the edit of a multi-basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
