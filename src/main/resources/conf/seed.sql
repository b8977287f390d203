-- Rows the product expects at its first start (run after schema.sql on an empty database).

-- Software licence compliance
-- Resource states (4 and 5 are the expired and disposed states that the compliance queries skip)
INSERT INTO ResourceState (RESOURCESTATEID, STATEDESC) VALUES (1, 'In Use'), (2, 'In Store'), (3, 'In Repair'), (4, 'Expired'), (5, 'Disposed');
INSERT INTO SoftwareComplianceTracking (TRACKBYID, TRACKBY) VALUES (1, 'Installations'), (2, 'CAL'), (3, 'Users');
INSERT INTO SoftwareInstallationTypes (INSTALLATIONTYPEID, NAME) VALUES (1, 'Workstation'), (2, 'Server');
INSERT INTO LicenseStatus (STATUSID, STATUSNAME) VALUES (1, 'In Use'), (2, 'In Store'), (3, 'Disposed');
INSERT INTO SWUSAGETYPES (TYPEID, TYPENAME) VALUES (1, 'Frequently'), (2, 'Occasionally'), (3, 'Rarely'), (4, 'Not Known');
INSERT INTO SWComplianceType (SWCOMPLIANCETYPEID, COMPLIANCETYPE) VALUES (1, 'Compliant'), (2, 'Under Licensed'), (3, 'Over Licensed');
INSERT INTO SoftwareType (SOFTWARETYPEID, TYPE, ENABLESOFTWARECOMPLIANCE) VALUES (1, 'Managed', 'true'), (2, 'Freeware', 'false'), (3, 'Prohibited', 'false');

-- Accounts. User 1 is the system user (login "system", no password: it cannot sign in); user 2
-- the administrator, login "administrator", password "administrator" (PBKDF2WithHmacSHA256,
-- 10000 iterations, of the password with the salt in SALT), with the role SDAdmin.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator');
INSERT INTO SDUser (USERID, STATUS) VALUES (1, 'ACTIVE'), (2, 'ACTIVE');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'system', '-'), (2, 2, 'administrator', '-');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2, 2);
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (2, 'Wp0+Fopli2cNdWXbNxgweEKILLVgXKWniQSZMq6Pj0s=', '8LQ2wCU+iUEDDp+FH/KAyQ==', 'PBKDF2WithHmacSHA256', 0);
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (2, 2);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 1);

-- Sign-in settings (AuthenticationUtil), the password policy (SecuritySettingsUtil). No outgoing
-- mail server is set: add the OutgoingMailServer rows SERVER_NAME, PORT and SENDER_ADDRESS.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
('LoginSettings', 'LOCAL_AUTH', 'true'), ('LoginSettings', 'AD_AUTH', 'false'), ('LoginSettings', 'LDAP_AUTH', 'false'),
('LoginSettings', 'SHOW_DOMAINS', 'true'), ('LoginSettings', 'DOMAIN_FILTERING', 'false'), ('LoginSettings', 'FORGOT_PASSWORD', 'true'),
('LoginSettings', 'PASSWORD_ENCRYPTION', 'true'), ('LoginSettings', 'DYNAMIC_USER_ADDITION', 'false'), ('LoginSettings', 'TFA_MOBILE_APP', 'false'),
('LoginSettings', 'ONLY_SAML', 'false'), ('LoginSettings', 'COLLAPSE_LOGINFORM', 'false'),
('PasswordPolicy', 'ENABLED', 'true'), ('PasswordPolicy', 'MIN_LENGTH', '8'), ('PasswordPolicy', 'MIN_NUMBERS', '1'),
('PasswordPolicy', 'MIN_SPECIAL_CHARACTERS', '1'), ('PasswordPolicy', 'MIXED_CASE', 'true'), ('PasswordPolicy', 'RESTRICT_LOGIN_NAME', 'true');

-- Task templates and their Task classes.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('PasswordResetNotificationTemplate', 'com.adventnet.servicedesk.notification.task.PasswordResetNotificationTask');

-- Purchasing: statuses of orders and requests, item categories, the order settings (next custom
-- PO number, tax on shipping, whether an owner may approve their own order), resource kinds and
-- product types, cost factors, computer groups, CI types, currencies, the installation's
-- organization, approval settings and the purchase permissions of the administrator.
INSERT INTO POStatus (STATUSID, STATUSNAME) VALUES (1, 'Open'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Rejected'), (5, 'Ordered'), (6, 'Partially Received'), (7, 'Items Received'), (8, 'Invoice Received'), (9, 'Payment Done'), (10, 'Closed'), (11, 'Canceled');
INSERT INTO PurchaseCategory (CATEGORYID, CATEGORYNAME) VALUES (1, 'Assets'), (2, 'Services'), (3, 'Others');
INSERT INTO PurchaseConfigValue (CONFIGID, CUSTOMPOID, TAXSHIPPING, CANOWNERAPPROVE) VALUES (1, 1, FALSE, FALSE);
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (1, 'IT'), (2, 'Non-IT'), (3, 'Consumable');
INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCETYPEID, MAPTO) VALUES (1, 'Workstation', 1, 1), (2, 'Server', 1, 2), (3, 'Software', 1, NULL), (4, 'Printer', 1, 3), (5, 'Furniture', 2, NULL), (6, 'Toner', 3, NULL);
INSERT INTO ResourceCostFactor (RESOURCECOSTFACTORID, COSTFACTOR) VALUES (1, 'Purchase Cost'), (2, 'Operational Cost');
INSERT INTO ComputerGroup (COMPUTERGROUPID, GROUPNAME) VALUES (1, 'Desktop'), (2, 'Laptop');
INSERT INTO CIType (TYPEID, TYPENAME, TABLENAME, MAPTO) VALUES (1, 'Workstation', 'SystemInfo', 1), (2, 'Server', 'SystemInfo', 2), (3, 'Printer', 'Resources', 4);
INSERT INTO CITypeHierarchy (TYPEID, CHILDLEVEL) VALUES (1, 1), (2, 1), (3, 1);
INSERT INTO CurrencyDefinition (CURRENCYID, CURRENCYNAME, CURRENCYCODE, CURRENCYSYMBOL) VALUES (1, 'US Dollar', 'USD', '$'), (2, 'Euro', 'EUR', '€');
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'Organization');
INSERT INTO SDOrgDetail (ORG_ID, DISPLAYLOGOINPO) VALUES (1, FALSE);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ApprovalAction', 'RequiresLogin', 'false'), ('ApprovalAction', 'MandatePurchaseApprovalComments', 'false'), ('NotificationSettings', 'USERID_AS_FROMADDRESS', 'false');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (2, 'ViewPurchaseOrder'), (3, 'ModifyPurchaseOrder'), (4, 'CancelPurchaseOrder'), (5, 'ModifyPR');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 2), (2, 3), (2, 4), (2, 5);
-- Notification templates of orders and requests, and which status of each sends which.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
('POPendingApprovalNotification', 'Purchase order ${PurchaseOrder.POCUSTOMID} awaits your approval', 'Dear $ApproverName,<br>purchase order ${PurchaseOrder.POCUSTOMID} (${PurchaseOrder.PONAME}) of ${SDOrganization.NAME} awaits your approval. $Comment<br>$ApprovalLink'),
('POApprovedNotification', 'Purchase order ${PurchaseOrder.POCUSTOMID} approved', 'Purchase order ${PurchaseOrder.POCUSTOMID} has been approved. $Comment<br>$Link'),
('PORejectedNotification', 'Purchase order ${PurchaseOrder.POCUSTOMID} rejected', 'Purchase order ${PurchaseOrder.POCUSTOMID} has been rejected. $Comment<br>$Link'),
('POCanceledNotification', 'Purchase order ${PurchaseOrder.POCUSTOMID} canceled', 'Purchase order ${PurchaseOrder.POCUSTOMID} has been canceled. $Comment<br>$Link'),
('POClosedNotification', 'Purchase order ${PurchaseOrder.POCUSTOMID} closed', 'Purchase order ${PurchaseOrder.POCUSTOMID} has been closed. $Comment<br>$Link'),
('POOrderedNotification', 'Purchase order ${PurchaseOrder.POCUSTOMID} ordered', 'Purchase order ${PurchaseOrder.POCUSTOMID} has been ordered.'),
('POReceivedNotification', 'Items of purchase order ${PurchaseOrder.POCUSTOMID} received', 'The items of purchase order ${PurchaseOrder.POCUSTOMID} have been received.'),
('POPartiallyReceivedNotification', 'Items of purchase order ${PurchaseOrder.POCUSTOMID} partly received', 'Part of the items of purchase order ${PurchaseOrder.POCUSTOMID} has been received.'),
('PRPendingApprovalNotification', 'Purchase request #${PurchaseRequest.REQUESTID} awaits your approval', 'Dear $ApproverName,<br>purchase request #${PurchaseRequest.REQUESTID} of ${AaaUser.FIRST_NAME} awaits your approval. $Comment<br>$ApprovalLink'),
('PRApprovedNotification', 'Purchase request #${PurchaseRequest.REQUESTID} approved', 'Purchase request #${PurchaseRequest.REQUESTID} has been approved. $Comment<br>$Link'),
('PRRejectedNotification', 'Purchase request #${PurchaseRequest.REQUESTID} rejected', 'Purchase request #${PurchaseRequest.REQUESTID} has been rejected. $Comment<br>$Link'),
('PRCanceledNotification', 'Purchase request #${PurchaseRequest.REQUESTID} canceled', 'Purchase request #${PurchaseRequest.REQUESTID} has been canceled. $Comment<br>$Link'),
('PRCloseNotification', 'Purchase request #${PurchaseRequest.REQUESTID} closed', 'Purchase request #${PurchaseRequest.REQUESTID} has been closed. $Comment<br>$Link'),
('PROpenNotification', 'Purchase request #${PurchaseRequest.REQUESTID} reopened', 'Purchase request #${PurchaseRequest.REQUESTID} is open again. $Comment<br>$Link'),
('PRReceivedNotification', 'Items of purchase request #${PurchaseRequest.REQUESTID} received', 'The items of purchase request #${PurchaseRequest.REQUESTID} have been received. $Link'),
('PRPartiallyReceivedNotification', 'Items of purchase request #${PurchaseRequest.REQUESTID} partly received', 'Part of the items of purchase request #${PurchaseRequest.REQUESTID} has been received. $Link'),
('PORejectedNotificationForSRT', 'Purchase order ${PurchaseOrder.POCUSTOMID} of your request rejected', 'Purchase order ${PurchaseOrder.POCUSTOMID} raised for your requests has been rejected.'),
('POCanceledNotificationForSRT', 'Purchase order ${PurchaseOrder.POCUSTOMID} of your request canceled', 'Purchase order ${PurchaseOrder.POCUSTOMID} raised for your requests has been canceled.'),
('POReceivedNotificationForSRT', 'Items of purchase order ${PurchaseOrder.POCUSTOMID} received', 'The items of purchase order ${PurchaseOrder.POCUSTOMID} raised for your requests have been received.'),
('POPartiallyReceivedNotificationForSRT', 'Items of purchase order ${PurchaseOrder.POCUSTOMID} partly received', 'Part of the items of purchase order ${PurchaseOrder.POCUSTOMID} raised for your requests has been received.');
INSERT INTO POStatusNotification (STATUSID, NOTIFICATIONCONTENTID) SELECT s.STATUSID, n.NOTIFICATIONCONTENTID FROM POStatus s, NotificationContent n WHERE (s.STATUSNAME, n.NOTIFICATIONTYPE) IN (('Approved', 'POApprovedNotification'), ('Rejected', 'PORejectedNotification'), ('Canceled', 'POCanceledNotification'), ('Closed', 'POClosedNotification'), ('Ordered', 'POOrderedNotification'), ('Items Received', 'POReceivedNotification'), ('Partially Received', 'POPartiallyReceivedNotification'));
INSERT INTO PRStatusNotification (STATUSID, NOTIFICATIONCONTENTID) SELECT s.STATUSID, n.NOTIFICATIONCONTENTID FROM POStatus s, NotificationContent n WHERE (s.STATUSNAME, n.NOTIFICATIONTYPE) IN (('Approved', 'PRApprovedNotification'), ('Rejected', 'PRRejectedNotification'), ('Canceled', 'PRCanceledNotification'), ('Closed', 'PRCloseNotification'), ('Open', 'PROpenNotification'), ('Items Received', 'PRReceivedNotification'), ('Partially Received', 'PRPartiallyReceivedNotification'));
-- Org roles: the built-in roles, held by the head of the requester's department and by the user
-- the requester reports to.
INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME, DESCRIPTION, ASSOCIATEDENTITY) VALUES (1, '$DEPT_HEAD$', 'Head of the requester''s department', 'DEPARTMENT'), (2, '$REPORTING_TO$', 'The user the requester reports to', 'ORG');

-- Files and global personalisation: the role of admins who configure the help desk (a
-- HelpdeskConfig user without SDAdmin writes only the request layout personalisations).
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'HelpdeskConfig' FROM AaaRole;

-- UEM integration: the roles a technician needs to be synced to the UEM server (an SDAdmin
-- implies the inventory and remote-control ones), the state of the UEM deployment, and the
-- first integration doing a full technician sync.
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'ViewInventoryWS' FROM AaaRole;
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'AERemoteControl' FROM AaaRole;
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'DCAdmin' FROM AaaRole;
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'DCGuest' FROM AaaRole;
INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME IN ('ViewInventoryWS', 'AERemoteControl');
INSERT INTO DCParameters (PARAMNAME, PARAMVALUE) VALUES ('STATUS', 'NOT RUNNING'), ('DC_MESSAGE', 'DEPLOY_DC'), ('DC_ERROR', ''),
('REQUIRED_PORTS', '8020,8383,8027,8028'), ('ARE_PORTS_AVAILABLE', 'true'), ('PORTS_AVAILABLE', ''), ('PORTS_NOT_AVAILABLE', ''),
('DISK_SPACE_REQUIRED', '2048'), ('IS_DISK_SPACE_AVAILABLE', 'true'), ('DISK_SPACE_FREE', ''), ('INSTALLATION_TIMEOUT_VALUE', '30'),
('IS_TIMEOUT', 'false'), ('INTEGRATION_FAILED', 'false'), ('IS_PROCEED_MANUAL', 'false'), ('OLD_WINDOWS_ASSET_COUNT', '0'),
('OLD_SSH_ASSET_COUNT', '0'), ('IS_OLD_CUSTOMER', 'false'), ('SHOW_HEADER_SUCCESS', 'false'), ('SHOW_PWD_RESET_MSG', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DESKTOPCENTRAL', 'DEPLOYMENTSTATUS', '0'),
('DESKTOPCENTRAL', 'IS_FULL_SYNC_ENABLED', 'true'), ('DESKTOPCENTRAL', 'DC_PLUGIN_MODE', 'false');
-- The administrator's contact row (no e-mail address yet), which the technician sync reads.
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (2, NULL);
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (2, 2);
-- Approval statuses (MultiLevelApprovalUtil's status ids).
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'To Be Sent'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Denied'), (5, 'Pending Clarification');

-- UEM screens and tasks: the task templates of the scanned XML import and the UEM sync.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ScannedXMLDataTemplate', 'com.adventnet.servicedesk.asset.task.ScannedXMLDataTask'),
('SynchDCConfigurationTask', 'com.calvodex.servicedesk.asset.task.SynchDCConfigurationTask');
-- The UEM server's banners and HTTPS switch that SynchDCConfigurationTask keeps: no security
-- update (DC_PATCH_URL "-": none) and no end-of-support message ("0") yet; the next sync asks
-- whether the server enforces HTTPS (CALL_HTTPS_API) until it is switched to it.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DESKTOPCENTRAL', 'SHOW_DC_SECURITY_UPDATE_MSG', 'false'),
('DESKTOPCENTRAL', 'DC_PATCH_URL', '-'), ('DESKTOPCENTRAL', 'DC_EOS_MSG', '0'), ('DESKTOPCENTRAL', 'CALL_HTTPS_API', 'true'),
('DESKTOPCENTRAL', 'SHOW_HTTPS_ENFORCED_MSG', 'false');

-- The mail to the users a clarification is addressed to when the approver asks it again.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES ('NotifyOnApprovalClarificationAdd', TRUE, 'Clarification needed for the approval of $EntityName', 'Dear $ToUser,<br><br>$ClarificationBy asks for a clarification before approving $EntityName:<br><br>$ClarificationDescription');

-- Startup service and header (ContractAuditService, HeaderUtil, BannerUtil).
-- The schedules and task templates the startup service schedules. Only the templates whose Task
-- class the program holds run; the others are kept as scheduled rows.
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('RememberMeLoginExpireSchedule'), ('AdminAuditHistoryDeletionTask'), ('IntegrationKeyExpiredNotificationSchedule'),
('CSVUserImportSchedule'), ('BackupSchedule'), ('FlushRecentItemsSchedule'), ('FlushCacheStatisticsSchedule'), ('QueryMonitoringSchedule'),
('RecreateMissingIndexSchedule'), ('LicenseExpireSchedule'), ('StoreActionsPerformedSchedule'), ('StoreBrowserLoginSchedule'), ('PIIHandlerSchedule'),
('SiteIpMapSchedule'), ('FileCleanupSchedule'), ('PerformanceMonitoringSchedule'), ('ContractNotificationSchedule'), ('PurchaseNotificationSchedule'),
('AssetCostUpdateSchedule'), ('SoftwareLicenseNotification'), ('WebRemoteCleanUp'), ('ExternalCacheCleanUpSchedule'), ('AssetReplenishmentNotificationSchedule'),
('ComplianceCalculation'), ('SCCMCleanUpSchedule'), ('SDPJobCleanUpSchedule'), ('AssetLeaseExpirySchedule'), ('SynchDCConfigurationSchedule'),
('SoftwareMeteringCalculatorSchedule'), ('ScannedXMLDataSchedule'), ('RemoteDataProcessorSchedule'), ('LuceneIndexerSchedule'), ('FOSSDPSchedule'),
('MIDMigrationSchedule'), ('BackupApproverSchedule'), ('TechnicianDeletionSchedule'), ('UserStatusChangeSchedule'), ('DiskSpaceLogFileSizeNotificationSchedule'),
('UserMergeSchedule'), ('EventNotificationSchedule'), ('CreatorSchedule');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 1, 'Days' FROM Schedule WHERE SCHEDULE_NAME <> 'CreatorSchedule';
UPDATE Periodic SET TIME_PERIOD = 1, UNIT_OF_TIME = 'Hours' WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME IN ('FlushCacheStatisticsSchedule', 'QueryMonitoringSchedule', 'SynchDCConfigurationSchedule', 'RemoteDataProcessorSchedule', 'LuceneIndexerSchedule'));
UPDATE Periodic SET TIME_PERIOD = 30, UNIT_OF_TIME = 'Minutes' WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME IN ('FlushRecentItemsSchedule', 'ScannedXMLDataSchedule'));
UPDATE Periodic SET TIME_PERIOD = 300, UNIT_OF_TIME = 'Minutes' WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ExternalCacheCleanUpSchedule');
UPDATE Periodic SET TIME_PERIOD = 60, UNIT_OF_TIME = 'Seconds' WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'FOSSDPSchedule');
UPDATE Periodic SET TIME_PERIOD = 7 WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'BackupSchedule');
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME) SELECT SCHEDULE_ID, 'Daily', 0, 'Minutes' FROM Schedule WHERE SCHEDULE_NAME = 'CreatorSchedule';
INSERT INTO TaskEngine_Task (TASK_NAME) VALUES ('RememberMeNotificationTemplate'), ('AdminAuditHistoryDeletionTemplate'), ('IntegrationKeyExpiredNotificationTemplate'),
('ScheduledCSVUserImportTemplate'), ('ScheduledBackupTemplate'), ('FlushRecentItemsTemplate'), ('FlushCacheStatisticsTemplate'), ('QueryMonitoringTemplate'),
('RecreateMissingIndexTemplate'), ('LicenseExpireTemplate'), ('StoreActionsTemplate'), ('StoreBrowserLoginTemplate'), ('PIIHandlerTemplate'), ('SiteIpMapTemplate'),
('CreatorTemplate'), ('FileCleanupTemplate'), ('PerformanceMonitoringTemplate'), ('ContractNotificationTemplate'), ('PurchaseNotificationTemplate'),
('AssetCostUpdateTemplate'), ('LicenseNotificationTemplate'), ('WebRemoteCleanUpTemplate'), ('ExternalCacheCleanUpTemplate'), ('AssetReplenishmentTemplateTask'),
('SCCMCleanUpTask'), ('SDPJobCleanUpTask'), ('AssetLeaseExpiryNotificationTemplate'), ('SoftwareMeteringCalculationTask'), ('RemoteDataProcessorTemplate'),
('LuceneIndexerTemplate'), ('FOSSDPTemplate'), ('MIDMigrationTemplate'), ('BackupApproverTemplate'), ('TechnicianDeletionTemplate'), ('UserStatusChangeTemplate'),
('CleanSoftwareCIsTemplate'), ('MigrateStateHistoryTemplate'), ('UpdateDBStatisticsTemplate'), ('ApprovalReminderTemplate'), ('ApprovalClarificationReminderTemplate'),
('DiskSpaceLogFileSizeNotificationTemplate'), ('UserMergeTemplate'), ('EventNotificationTemplate');
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ComplianceCalculationTemplate', 'com.adventnet.servicedesk.software.task.ComplianceCalculationTask');
-- The one helpdesk; settings the start and the header's security score read.
INSERT INTO HelpdeskDetails (HELPDESKID, HELPDESKNAME, SHORTNAME, HELPDESKTYPE, STATUS) VALUES (1, 'IT Help Desk', 'it', 'IT', 'Active');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UpdateDBStatistics', 'Schedule', 'Daily:120'), ('DBConnectionCheck', 'ISENABLED', 'false'), ('RCSIBanner', 'Show', 'false');
INSERT INTO RdsMethods (NAME, ISENABLED) VALUES ('Web Remote', FALSE);
INSERT INTO AaaPamModule (PAMMODULE_ID, NAME) VALUES (1, 'SDRelationalLoginModule'), (2, 'RememberMeLoginModule'), (3, 'ChallengeResponseLoginModule'), (4, 'LDAPLoginModule');
INSERT INTO AaaPamConf (PAMMODULE_ID, CONTROL_FLAG) VALUES (1, 'sufficient'), (2, 'sufficient'), (3, 'optional'), (4, 'sufficient');
INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) VALUES ('PurchaseRequest.REQUESTID', 0), ('Loan.LOANID', 0);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('HAConfig', 'HAMODE', 'Disabled'),
('TIMEZONE', 'IS_PERSONALIZE_OVERWRITE', 'false'), ('TIMEZONE', 'IS_SITE_OVERWRITE', 'false'),
('SECURITY_BANNER', 'EXPIRY_DAYS', '30'), ('SECURITY_BANNER', 'INACTIVE_SESSION_TIMEOUT_CONFIGURATION', '30'), ('SECURITY_BANNER', 'MOBILE_SESSION_TIMEOUT_COMFIGURATION', '30'),
('SECURITY_SETTINGS', 'INACTIVE_SESSION_TIMEOUT', '30'), ('SECURITY_SETTINGS', 'MOBILE_APP_SESSION_TIMEOUT', '-1'),
('PasswordPolicy', 'PASSWORD_AGE', '-1'), ('PasswordPolicy', 'FORCE_RESET_ON_FIRST_LOGIN', 'false'),
('EarlierAccessBuild', 'Earlier_Access_Build_SDP', 'false'), ('Request_SLA_Escalation', 'Migration_Completed', 'true'),
('AssetNotification', 'Notify_Asset_Expiry', '30'), ('AssetNotification', 'Notify_Asset_Warranty_Expiry', '30'), ('AssetNotification', 'Notify_Loan_Expiry', '7');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES ('Notify_Asset_Expiry', TRUE, 'Assets expiring soon', 'These assets expire soon: $Assets'),
('Notify_Asset_Warranty_Expiry', TRUE, 'Warranties expiring soon', 'The warranty of these assets expires soon: $Assets'), ('Notify_Loan_Expiry', TRUE, 'Loans due soon', 'The loans of these assets are due soon: $Assets');
-- Web UI look-ups: the administrator is a member of the help desk portal.
INSERT INTO PortalUsers (USERID) VALUES (2);
-- Requesters raise requests only for themselves (ON_BEHALF_OF_USERFIELD); the users offered on
-- their behalf would be all (SHOW_OBOUSERS: Site, Department or All).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('RequesterFeatures', 'ON_BEHALF_OF_USERFIELD', 'false'), ('RequesterFeatures', 'SHOW_OBOUSERS', 'All');
-- AJaxServlet's settings: privacy of the one helpdesk (1); the AD and LDAP user sync templates
-- (their tasks are not part of this program, so they are kept as scheduled rows).
INSERT INTO TaskEngine_Task (TASK_NAME) VALUES ('ADFullUserSyncTemplate'), ('ADDeltaUserSyncTemplate'), ('ADUserDeleteSyncTemplate'), ('LDAPUserSyncTemplate');
INSERT INTO PrivacyGlobalConfig (HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (1, 'GDPR', 'GDPR_COMPLIANCE_ENABLED', 'false'), (1, 'FileProtection', 'EnableSecurity', 'false');
-- AJaxServlet's reports: the administrator views reports, scheduled reports run, and the default
-- purchase reports.
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'ViewReports' FROM AaaRole;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 2, ROLE_ID FROM AaaRole WHERE NAME = 'ViewReports';
INSERT INTO ReportConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Scheduled_Reports', 'Disable_All', 'false');
INSERT INTO ReportDefinition (REPORTID, REPORTNAME, REPORTTYPE, MODULE, ISDEFAULT, QUERY) VALUES
(1, 'Purchase Orders by Status', 'Summary', 'purchase_order', TRUE, 'SELECT s.STATUSNAME "Status", COUNT(po.PURCHASEORDERID) "Purchase Orders", SUM(po.TOTALPRICE) "Total Cost" FROM PurchaseOrder po LEFT JOIN POStatus s ON po.STATUSID = s.STATUSID WHERE $DateCriteria GROUP BY s.STATUSNAME ORDER BY s.STATUSNAME'),
(2, 'Purchase Orders by Vendor', 'Summary', 'purchase_order', TRUE, 'SELECT v.NAME "Vendor", COUNT(po.PURCHASEORDERID) "Purchase Orders", SUM(po.TOTALPRICE) "Total Cost" FROM PurchaseOrder po LEFT JOIN SDOrganization v ON po.VENDORID = v.ORG_ID WHERE $DateCriteria GROUP BY v.NAME ORDER BY v.NAME'),
(3, 'Purchase Orders', 'Tabular', 'purchase_order', TRUE, 'SELECT po.POCUSTOMID "PO Number", po.PONAME "Name", s.STATUSNAME "Status", po.TOTALPRICE "Total Cost", po.DATEORDERED "Ordered Date" FROM PurchaseOrder po LEFT JOIN POStatus s ON po.STATUSID = s.STATUSID WHERE $DateCriteria ORDER BY po.DATEORDERED');

-- Software catalogue, products and vendors (AJaxServlet): the administrator's permissions to move
-- software to the managed software and to add vendors, and the base currency (US Dollar).
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'ModifyInventoryWS' FROM AaaRole;
INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'AddingNewVendor' FROM AaaRole;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 2, ROLE_ID FROM AaaRole WHERE NAME IN ('ModifyInventoryWS', 'AddingNewVendor');
INSERT INTO FrequentCurrency (CURRENCYID, CURRENCYSYMBOL, EXCHANGERATE, ISBASECURRENCY) VALUES (1, '$', 1.0, TRUE);
