// Stand-in for Firebase JobDispatcher's Job and Job.Builder (firebase-jobdispatcher is not served
// by any registry here). The builder's fields and build method j() carry the names the app code
// uses: a service class name, b tag, c trigger, d constraints, e replace current, f recurring.
// A scheduled job always replaces the one under the same tag, and constraints are not enforced.
package com.firebase.jobdispatcher;

public final class Job {
    final String service;
    final String tag;
    final Trigger trigger;
    final boolean recurring;

    private Job(Builder builder) {
        this.service = builder.a;
        this.tag = builder.b;
        this.trigger = builder.c;
        this.recurring = builder.f;
    }

    public static final class Builder {
        public String a;
        public String b;
        public Trigger c;
        public int[] d;
        public boolean e;
        public boolean f;

        public Builder(ValidationEnforcer validator) {
        }

        /**
         * Unchecked; the library's build throws for an invalid job, such as one lacking a tag.
         */
        public Job j() {
            return new Job(this);
        }
    }
}
