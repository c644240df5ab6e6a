/*
 * Cancels a running process thread by its id, with the required permission depending on whether
 * the request carries a group. Without a group, an administrator may cancel any thread. With a
 * group, the thread must belong to that group, and a loading thread may only be cancelled while
 * its current action is a malware scan, an Ant script or PSML validation. A missing thread or a
 * group mismatch gives NOT_FOUND; on success the output is a single cancelled flag.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.load.AntScript;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadAction;
import com.obvavik.load.MalwareScan;
import com.obvavik.load.ValidatePSML;

import java.io.IOException;

/**
 * Cancels a specific running thread. If the thread does not exist, a not found error is returned.
 *
 * <h3>URI Parameters</h3>
 *
 * <ul class="df-table">
 * <li class="df-row"><div class="df-key">threadid</div><div class="df-value">The ID of the thread to cancel</div></li>
 * </ul>
 *
 * <h3>Security</h3>
 *
 * <dl>
 *   <dt><strong>Permission</strong></dt><dd><code>AdminSystemCheck</code> without a group or <code>EditURICheck</code> for the group</dd>
 * </dl>
 *
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(parameters = { "threadid" })
@PublicAPI
public final class CancelThread implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The group decides the check here, and process uses the same group to restrict which threads
    // can be cancelled.
    Group group = req.getGroup();
    if (group == null)
      return new AdminSystemCheck();
    else
      return new EditURICheck(group);
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    ProcessManager manager = ProcessManager.getInstance();
    String threadId = req.getParameter(StandardParameters.threadid);
    // The @Requires declaration lists threadid, and this assert assumes that requirement has
    // already been enforced.
    assert threadId != null;

    ProcessThread thread = manager.getThread(threadId);
    if (thread != null) {
      // Use the group to filter the thread
      Group group = req.getGroup();
      if (group != null) {
        // Make sure the group is the same as the thread
        if (!group.getId().equals(thread.getGroupID())) {
          // A thread from another group gets the same NOT_FOUND status as an id that does not
          // exist.
          res.setError(GeneratorStatus.NOT_FOUND, FrameworkErrorID.OBJECT_NOT_FOUND, "There are no threads in group " + group.getName() + " with ID " + threadId);
          return;
        }
        // Only allow upload threads to be cancelled from a group during safe actions
        if (thread instanceof LoadingThread loadingThread) {
          LoadingThreadAction action = loadingThread.getCurrentAction();
          // A loading thread with no current action is refused as well. For example, a thread
          // currently in ValidatePSML passes this test, while any other action gets BAD_REQUEST.
          if (action == null || (!(action instanceof MalwareScan) && !(action instanceof AntScript) && !(action instanceof ValidatePSML))) {
            res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.UNABLE_TO_CANCEL, "Cancelling this upload requires an administrator as it may corrupt uploaded documents");
            return;
          }
        }
      }

      // Cancel the thread
      manager.cancel(threadId);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("thread-cancel");
      // The cancelled flag is marked JSON_ONLY, while the thread-cancel object itself is written
      // for both output types.
      out.field("cancelled", true, OutputPrinter.FieldOption.JSON_ONLY);
      out.endObject();
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, FrameworkErrorID.OBJECT_NOT_FOUND, "There are no threads with ID " + threadId);
    }
  }

}
