/*
 * Serves the source-management admin page. A GET from a user who is not a system admin is
 * redirected to login. Otherwise the handler fills a template context with the license state, the
 * stored sources and source types, and lookup lists of AWS regions, AWS credential types, OCI
 * regions and HashiCorp engine types, then renders templates/source.vm into the response. The
 * Bamboo-imported services go to the base class, whose userManager and renderer fields and
 * redirectToLogin method doGet uses.
 */
package io.raldavio.smb.controllers.mvc;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.raldavio.smb.Constants;
import io.raldavio.smb.LicenseChecker;
import io.raldavio.smb.models.dto.AwsCredentialTypeDto;
import io.raldavio.smb.models.dto.AwsRegionDto;
import io.raldavio.smb.models.dto.HcvEngineTypeDto;
import io.raldavio.smb.models.dto.LicenseDto;
import io.raldavio.smb.models.dto.OciRegionDto;
import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.models.dto.source.SourceTypeDto;
import io.raldavio.smb.models.external.aws.AwsCredentialType;
import io.raldavio.smb.models.external.hashicorp.HashiEngineType;
import io.raldavio.smb.services.MvcValidator;
import io.raldavio.smb.services.SourceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

import software.amazon.awssdk.regions.Region;

public class SourceMvcController extends BaseMvcController {

    private final LicenseChecker licenseChecker;
    private final MvcValidator mvcValidator;
    private final SourceService sourceService;

    @Autowired
    public SourceMvcController(
            @BambooImport UserManager userManager,
            @BambooImport LoginUriProvider loginUriProvider,
            @BambooImport TemplateRenderer renderer,
            LicenseChecker licenseChecker,
            MvcValidator mvcValidator,
            SourceService sourceService) {
        super(userManager, loginUriProvider, renderer);
        this.licenseChecker = licenseChecker;
        this.mvcValidator = mvcValidator;
        this.sourceService = sourceService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // check for system admin
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            // The early return keeps a non-admin request from building page data or writing
            // anything else to the response after the redirect.
            redirectToLogin(request, response);
            return;
        }

        // render response
        Map<String, Object> context = new HashMap<>();

        // add license data
        boolean isLicenseValid = licenseChecker.isLicenseValid();
        // Only the boolean validity is exposed to the template, wrapped in a LicenseDto under the
        // key "license".
        context.put("license", new LicenseDto(isLicenseValid));

        // add source data
        List<SourceDto> sourceDtos = sourceService.getSourceDtos();
        context.put("sources", sourceDtos);

        List<SourceTypeDto> sourceTypeDtos = sourceService.getSourceTypeDtos();
        context.put("sourceTypes", sourceTypeDtos);

        // add awsRegion data
        List<AwsRegionDto> awsRegionDtos = new ArrayList<>();
        for (Region region : Region.regions()) {
            // Global pseudo-regions such as the SDK's aws-global are skipped, so only concrete
            // regions reach the page.
            if (region.isGlobalRegion()) {
                continue;
            }

            AwsRegionDto dto = new AwsRegionDto(region);
            awsRegionDtos.add(dto);
        }

        // Ordering comes from AwsRegionDto's own compareTo; Collections.sort needs the DTO to be
        // Comparable.
        Collections.sort(awsRegionDtos);
        context.put("awsRegions", awsRegionDtos);

        // add awsCredType data
        List<AwsCredentialTypeDto> awsCredentialTypeDtos = new ArrayList<>();
        for (AwsCredentialType credentialType : AwsCredentialType.values()) {
            AwsCredentialTypeDto dto = new AwsCredentialTypeDto(credentialType);
            awsCredentialTypeDtos.add(dto);
        }
        // Credential types are not sorted, so they keep the enum's declaration order.
        context.put("awsCredentialTypes", awsCredentialTypeDtos);


        // add ociRegion data
        List<OciRegionDto> ociRegionDtos = new ArrayList<>();
        // The OCI Region is fully qualified because the imported AWS Region already holds the
        // simple name.
        for (com.oracle.bmc.Region region : com.oracle.bmc.Region.values()) {
            OciRegionDto dto = new OciRegionDto(region);
            ociRegionDtos.add(dto);
        }

        Collections.sort(ociRegionDtos);
        context.put("ociRegions", ociRegionDtos);

        // add hcvEngineType data
        List<HcvEngineTypeDto> hcvEngineTypeDtos = new ArrayList<>();
        for (HashiEngineType engineType : HashiEngineType.values()) {
            HcvEngineTypeDto dto = new HcvEngineTypeDto(engineType);
            hcvEngineTypeDtos.add(dto);

        }
        Collections.sort(hcvEngineTypeDtos);
        context.put("hcvEngineTypes", hcvEngineTypeDtos);

        // The content type is set before getWriter is called, because the servlet API ignores
        // charset changes made after the writer is obtained.
        response.setContentType(Constants.CONTENT_TYPE_HTML);
        // Rendering writes straight to the response writer, and any IOException propagates out of
        // doGet.
        renderer.render("templates/source.vm", context, response.getWriter());
    }
}
