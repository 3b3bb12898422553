package c.d.c;

/** Stand-in for the streaming SDK's constants: the tag that its stream token code logs under. */
public final class b_2 {

    public static final String a = "StreamToken";
}
