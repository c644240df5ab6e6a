/*
 * Imports members from the text of the data parameter, for account managers only. process hands
 * the data to Members.importMembers, which fills separate lists of created, existing and failed
 * entries. It then logs their counts and writes all three lists into one collection. Any exception
 * from the import becomes a server error, and nothing else is written.
 */
package com.obvavik.member;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Web service that allows to import members.
 *
 * <h3>ActionParameters for ImportMembers</h3>
 * <table border="1">
 *   <tr><td>Parameter</td><td>Description</td><td>Values</td><td>Default</td><td>Required</td>
 *   <tr><td>data</td><td>The member data to import</td><td>TEXT</td><td>None</td><td>Yes</td>
 * </table>
 */
@Requires(database = true, parameters ="data")
@Output(types = {OutputType.JSON, OutputType.XML})
public final class ImportMembers implements Generator, SingleCheck {

  // Every import needs an account manager, whatever the parameters are.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    String data = req.getParameter(StandardParameters.data);
    // createpersonal defaults to false. The other options of importMembers are passed as null or
    // false.
    boolean createPersonal = req.getParameter(StandardParameters.createpersonal, false);

    // data is listed as a required parameter in the @Requires annotation above, and this assertion
    // relies on that.
    assert data != null;

    List<Members.MemberDetails> created = new ArrayList<>();
    List<Members.MemberDetails> existing = new ArrayList<>();
    List<Members.MemberDetails> failed = new ArrayList<>();

    try {
      // importMembers fills the three lists passed in. The summary is logged only when the import
      // returns without an exception.
      Members.importMembers(db, tr, data, createPersonal, null, null, null, false, created, existing, failed);
      SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Imported members: {} created, {} existing, {} failed", created.size(), existing.size(), failed.size());
    } catch (Exception ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.EXCEPTION_CAUGHT, ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("members-import");

    // Entries are written in the order created, existing, failed, each labelled "created",
    // "existing" or "error".
    out.startCollection("imports", OutputPrinter.CollectionOption.JSON_ONLY);

    for (Members.MemberDetails md : created) {
      md.toUniversal(out, "created");
    }

    for (Members.MemberDetails md : existing) {
      md.toUniversal(out, "existing");
    }

    for (Members.MemberDetails md : failed) {
      md.toUniversal(out, "error");
    }

    out.endCollection();

    out.endObject();

    out.flush();

  }


}
