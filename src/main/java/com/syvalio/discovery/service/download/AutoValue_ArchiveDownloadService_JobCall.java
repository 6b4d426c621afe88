/*
 * Immutable pair of a download job and its HTTP call, built through the service's JobCall.create,
 * with value-based equality so the service can remove a finished entry from its map by value.
 */
package com.syvalio.discovery.service.download;

import okhttp3.Call;

final class AutoValue_ArchiveDownloadService_JobCall extends ArchiveDownloadService.JobCall {

  private final DownloadJob job;
  private final Call call;

  AutoValue_ArchiveDownloadService_JobCall(
      DownloadJob job,
      Call call) {
    // Each null argument fails fast with a NullPointerException naming the field, so both getters
    // never return null.
    if (job == null) {
      throw new NullPointerException("Null job");
    }
    this.job = job;
    if (call == null) {
      throw new NullPointerException("Null call");
    }
    this.call = call;
  }

  @Override
  public DownloadJob getJob() {
    return job;
  }

  @Override
  public Call getCall() {
    return call;
  }

  @Override
  public String toString() {
    return "JobCall{"
         + "job=" + job + ", "
         + "call=" + call
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ArchiveDownloadService.JobCall) {
      ArchiveDownloadService.JobCall that = (ArchiveDownloadService.JobCall) o;
      return (this.job.equals(that.getJob()))
           && (this.call.equals(that.getCall()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field's hash is folded in by multiplying by 1000003, then XOR-ing, so field order
    // affects the result.
    h$ *= 1000003;
    h$ ^= job.hashCode();
    h$ *= 1000003;
    h$ ^= call.hashCode();
    return h$;
  }

}
