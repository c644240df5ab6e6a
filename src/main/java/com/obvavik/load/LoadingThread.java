/*
 * A loading thread: runs the steps of a load (an optional malware scan, the checks, then the
 * load itself) over the files of a loading zone. The load gives each file a URI in the database
 * at the destination URL followed by the file's path in the zone, in one transaction.
 */
package com.obvavik.load;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Loads the files of a loading zone into a group, created by {@link LoadingThreadFactory}; run it
 * inline or through the process manager, which finds it by its id to cancel it.
 */
public final class LoadingThread extends ProcessThread {

  /** What happens to a file whose URL is already the URL of a document. */
  public enum OverwriteBehavior { OVERWRITE, FAIL }

  private final LoadingZone zone;
  private final List<LoadingThreadAction> checks;
  private volatile @Nullable LoadingThreadAction currentAction;
  private volatile boolean conflicts = false;
  private boolean removeLoadingZone = false;
  private @Nullable String groupowner;
  private @Nullable URL destination;
  private OverwriteBehavior overwrite = OverwriteBehavior.FAIL;
  private boolean overwriteExistingProperties = false;
  private boolean malwareScan = false;
  private boolean createManifest = true;

  /**
   * @param checks The steps run before the load, in order
   */
  LoadingThread(String name, Long groupID, LoadingZone zone, List<LoadingThreadAction> checks) {
    super(name, groupID);
    this.zone = zone;
    this.checks = checks;
  }

  /** @return the step running now, null before and after the steps */
  public @Nullable LoadingThreadAction getCurrentAction() {
    return this.currentAction;
  }

  /** @return true when the load failed because some files were already documents */
  public boolean hadConflicts() {
    return this.conflicts;
  }

  /** @param remove whether the zone and its files are deleted once they are loaded */
  public void setRemoveLoadingZone(boolean remove) {
    this.removeLoadingZone = remove;
  }

  /** @param groupowner The group's project folder, kept with the thread */
  public void setGroupowner(@Nullable String groupowner) {
    this.groupowner = groupowner;
  }

  /** @param destination The URL of the folder the files are loaded into */
  public void setDestination(@Nullable URL destination) {
    this.destination = destination;
  }

  public void setOverwrite(OverwriteBehavior overwrite) {
    this.overwrite = overwrite;
  }

  /** @param overwrite whether an overwritten document also takes the title of the new file */
  public void setOverwriteExistingProperties(boolean overwrite) {
    this.overwriteExistingProperties = overwrite;
  }

  /** @param scan whether the files are scanned for malware before the checks */
  public void setMalwareScan(boolean scan) {
    this.malwareScan = scan;
  }

  /** @param create whether the final message is an XML manifest of the loaded files */
  public void setCreateManifest(boolean create) {
    this.createManifest = create;
  }

  @Override
  protected void process() {
    this.zone.loadExistingFiles();
    List<IncomingFile> files = this.zone.getIncomingFiles();
    List<LoadingThreadAction> steps = new ArrayList<>();
    if (this.malwareScan) steps.add(new MalwareScan());
    steps.addAll(this.checks);
    Load load = new Load();
    steps.add(load);
    try {
      for (LoadingThreadAction step : steps) {
        if (isCancelled()) break;
        this.currentAction = step;
        setStage(ProcessStage.Status.RUNNING, step.description());
        String error = step.run(this, files);
        if (error != null) {
          setStage(ProcessStage.Status.FAILED, error);
          return;
        }
      }
    } catch (IOException ex) {
      setStage(ProcessStage.Status.FAILED, ex.getMessage());
      return;
    } finally {
      this.currentAction = null;
    }
    if (isCancelled()) {
      setStage(ProcessStage.Status.CANCELLED, "Loading cancelled, no file was loaded");
      return;
    }
    setStage(ProcessStage.Status.COMPLETED, this.createManifest ? manifest(load.loaded) : "Loaded " + load.loaded.size() + " file(s)");
    if (this.removeLoadingZone) this.zone.delete();
  }

  /** @return the XML list of the loaded files and the ids of their URIs */
  private static String manifest(List<IncomingFile> loaded) {
    UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML);
    xml.startObject("manifest");
    for (IncomingFile file : loaded) {
      xml.startObject("file");
      xml.field("path", file.getPath());
      xml.field("uriid", file.getUriID());
      xml.endObject();
    }
    xml.endObject();
    return xml.toString();
  }

  /**
   * The last step: creates or updates the URI of each file (metadata files aside), and fails
   * without loading any file if a URL is a document that may not be overwritten.
   */
  private final class Load implements LoadingThreadAction {

    private final List<IncomingFile> loaded = new ArrayList<>();

    @Override
    public String description() {
      return "Loading files into the database";
    }

    @Override
    public @Nullable String run(LoadingThread thread, List<IncomingFile> files) throws IOException {
      if (destination == null) return "No destination to load the files into";
      List<String> conflicting = new ArrayList<>();
      List<URI> uris = new ArrayList<>();
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        Group group = DatabaseQuery.getGroupById(db, getGroupID());
        for (IncomingFile file : files) {
          if (thread.isCancelled()) {
            tr.abort();
            return null;
          }
          if (file.isMetadataPSML()) continue;
          String url = destination + "/" + file.getPath();
          URI uri = DatabaseQuery.getURIByURL(db, url);
          if (uri != null && (overwrite == OverwriteBehavior.FAIL || uri.getGroup() == null || !uri.getGroup().getId().equals(getGroupID()))) {
            conflicting.add(url);
            continue;
          }
          boolean created = uri == null;
          if (created) {
            uri = URI.create(db);
            uri.setUrl(url);
            uri.setGroup(group);
          }
          if (created || overwriteExistingProperties) {
            uri.setTitle(file.getUsertitle() != null ? file.getUsertitle() : file.getFile().getName());
          }
          uri.setMediaType(file.getMediaType(zone));
          if (created) uri.insert(db);
          uris.add(uri);
          this.loaded.add(file);
        }
        if (!conflicting.isEmpty()) {
          tr.abort();
          conflicts = true;
          this.loaded.clear();
          return "Documents already exist at " + String.join(", ", conflicting);
        }
        tr.commit();
      } catch (DatabaseException ex) {
        throw new IOException("Unable to load the files: " + ex.getMessage(), ex);
      }
      for (int i = 0; i < uris.size(); i++) this.loaded.get(i).setUriID(uris.get(i).getId());
      return null;
    }
  }
}
