/*
 * Creates an empty file or folder inside the template used by a group, and describes the outcome
 * in a file element. The permission check grants develop access only when the location parameter
 * resolves to a non-default template whose name equals the group's template; in every other case
 * it forbids. process repeats the template lookup and resolves the location under the template's
 * web application directory. It touches the disk only when the location falls inside one of the
 * template's zones and the target does not already exist. New files are backed up through
 * TemplateHistory, and successful creations are written to the security log.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.io.TemplateZone;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;
import com.obvavik.group.GroupErrorID;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.obvavik.xmlwriter.XMLWriter;

@Requires(database=true, group=true, parameters="location")
public final class CreateProjectFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // Without a group there is no template name to compare against, so access is refused.
    if (group == null) return new ForbiddenCheck();
    String templateName = GroupRule.getTemplate(group);
    Template template = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    // A null template, a default template, or a template whose name differs from the group's all
    // fall through to the forbidden check.
    if (template != null && !template.isDefault() && template.name().equals(templateName))
      return new DevelopCheck();
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;

    XMLWriter xml = res.getXMLWriter();
    // retrieve the template name for this group
    String templateName = GroupRule.getTemplate(group);
    // A group with no template gets an empty no-style-owner element, and nothing is created.
    if (templateName != null) {

      String location = req.getParameter(StandardParameters.location);
      // The Requires annotation lists location as a required parameter, so it is expected to be
      // present here.
      assert location != null;
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles resources = new TemplateFiles(template);
      File f = new File(resources.getWebApp(), location);
      String type = req.getParameter(StandardParameters.type);
      // An explicit type parameter wins. Otherwise a location with no extension becomes a folder:
      // "styles/new" is a folder, while "styles/a.css" is a file.
      boolean isFolder = type != null ? "folder".equals(type) : FilenameUtils.getExtension(location).isEmpty();
      // check the location is within an allowed zone of the template
      TemplateZone zone = TemplateFiles.getZone(template, location);
      // Both conditions must hold: the location maps to a zone, and the resolved file lies beneath
      // that zone's directory. Otherwise the request is logged as forbidden below.
      boolean isAllowed = zone != null && Files.isDescendantOf(resources.get(zone), f);
      boolean created = false;
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      if (!template.isDefault() && isAllowed) {
        if (f.exists()) {
          // An existing file or folder is reported as a bad request and left untouched.
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.FILE_EXISTS, "File already exist");
        } else {
          if (isFolder) {
            xml.attribute("type", "folder");
            // mkdirs also creates any missing parent folders; false means no directory was made.
            created = f.mkdirs();
          } else {
            xml.attribute("type", "file");
            // guess the media type
            String media = Medias.getMediaType(f);
            if (media != null) xml.attribute("mediatype", media);
            created = f.createNewFile();
            // The length is reported as zero because only a new, empty file is created here.
            xml.attribute("length", "0");
            xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
            TemplateHistory history = new TemplateHistory(resources);
            // The backup path is the file's path relative to the zone directory, with a leading
            // slash added. It runs whether or not createNewFile returned true.
            history.backup(zone, "/"+Files.path(resources.get(zone), f));
          }
          if (created)
            xml.attribute("status", "created");
          // CREATED is set only when something was made; otherwise the status is OK and the
          // element carries no status attribute.
          res.setStatus(created? GeneratorStatus.CREATED : GeneratorStatus.OK);
          if (created) {
            SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE, "Template {} {} was created in {}",
                isFolder ? "folder" : "file", location, template.name());
          }
        }
      } else {
        xml.attribute("status", "forbidden");
        SecurityLog.warn(SecurityLog.EventType.FORBIDDEN_ACCESS, "Attempted to create template file {} outside allowed zones in {}", location, template.name());
      }
      xml.closeElement();
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

}
