package edu.melvatix.dasu.measurement;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * A queued test; its parameters are read first-in, first-out with peek and pop.
 */
public class TestTask {
    public TestType testType;
    public LinkedList<Object> params = null;
    public SourceType sourceType = SourceType.AME;

    public TestTask(TestType testType, SourceType sourceType) {
        this.testType = testType;
        this.sourceType = sourceType;
    }

    public TestTask(TestType testType, Object[] params, SourceType sourceType) {
        this(testType, sourceType);
        this.params = new LinkedList<Object>(Arrays.asList(params));
    }
}
