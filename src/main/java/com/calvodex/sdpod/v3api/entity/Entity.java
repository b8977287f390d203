package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API, as the metadata file conf/v3-entities.json (on the classpath)
 * describes it. Each entity has one instance, so entities compare by identity.
 *
 * Per entity the file gives:
 * <ul>
 * <li>"name", "plural" (the URL segment and the key of a list answer), optional "path"
 * (default "/" + plural);</li>
 * <li>"extends": the entity it descends from; it inherits the table, key, tables, fields, roles
 * and classes it does not give itself;</li>
 * <li>"parent" and "parent_field": the entity under which it is reached in URLs and its field
 * that holds the parent's id. The parent gets a collection field named by this entity's plural,
 * so /requests/5/approval_levels/2 is the approval_level 2 whose "request" is 5;</li>
 * <li>"table" and "key": the main table and its generated key column;</li>
 * <li>"tables": further tables, in join order, each {"table", "column", "link":"Table.COLUMN"},
 * meaning table.column = link. By default the row copies the linked value (it is written after
 * the linked row); with "generated":true the column is this table's generated key and the linked
 * row copies it. "always":true writes the row on every add, not only when one of its fields is
 * given;</li>
 * <li>"fields": name to {"column", "type", optional "table" (default the main table), "ref" for
 * reference and collection fields, "identifier", "mandatory"};</li>
 * <li>"partial": the fields of the small form used when another entity refers to this one
 * (default the identifier and "name");</li>
 * <li>"deleted_field": a boolean field that marks deleted rows (soft delete), if any;</li>
 * <li>"roles": operation ("add", "update", "delete", "get") to the roles a client request needs;</li>
 * <li>"history": the table of the entity's history rows (its diff rows are in the table of that
 * name plus "Diff"), if adds and updates are recorded;</li>
 * <li>"handler", "validator", "listener", "transformer": class names (defaults:
 * DefaultEntityHandler, DefaultEntityValidator, none, EntityTransformer).</li>
 * </ul>
 */
public class Entity
{
	private static Logger logger = Logger.getLogger(Entity.class.getName());

	private static final String METADATA_RESOURCE = "conf/v3-entities.json";

	private static Map<String, Entity> entities = null;

	/**
	 * One extra table of an entity: table.column = linkTable.linkColumn.
	 */
	public static class TableLink
	{
		public final String table;

		public final String column;

		public final String linkTable;

		public final String linkColumn;

		/** The column is this table's generated key; the linked row copies it. */
		public final boolean generated;

		/** The row is written on every add. */
		public final boolean always;

		TableLink(JSONObject spec)
		{
			this.table = spec.getString("table");
			this.column = spec.getString("column");
			String link = spec.getString("link");
			this.linkTable = link.substring(0, link.indexOf('.'));
			this.linkColumn = link.substring(link.indexOf('.') + 1);
			this.generated = spec.optBoolean("generated", false);
			this.always = spec.optBoolean("always", false);
		}
	}

	private final String name;

	private final JSONObject spec;

	private Entity ancestor;

	private String plural;

	private String path;

	private String table;

	private String key;

	private String parentName;

	private String parentFieldName;

	private String deletedFieldName;

	private List<TableLink> tableLinks = new ArrayList<>();

	private final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();

	private List<String> partialFieldNames;

	private JSONObject roles;

	private String historyTable;

	private String handlerClass;

	private String validatorClass;

	private String listenerClass;

	private String transformerClass;

	private boolean resolved = false;

	private APIHandler handler;

	private DefaultEntityValidator validator;

	private EntityListener listener;

	private EntityTransformer transformer;

	private Entity(JSONObject spec)
	{
		this.name = spec.getString("name");
		this.spec = spec;
	}

	/**
	 * Loads the entity metadata. The metadata is the classpath resource conf/v3-entities.json;
	 * the configuration directory is logged only.
	 *
	 * @param confDir the server's configuration directory
	 * @param reload load again even when the metadata is already loaded
	 * @param failOnError rethrow a metadata error instead of logging it and keeping no entities
	 */
	public static synchronized void initialize(String confDir, boolean reload, boolean failOnError) throws Exception
	{
		if (entities != null && !reload)
		{
			return;
		}
		logger.log(Level.INFO, "Loading v3 entity metadata from {0} (conf dir {1})", new Object[]{METADATA_RESOURCE, confDir});
		try
		{
			entities = load();
		}
		catch (Exception ex)
		{
			if (failOnError)
			{
				throw ex;
			}
			entities = new LinkedHashMap<>();
			logger.log(Level.SEVERE, "Could not load the v3 entity metadata", ex);
		}
	}

	private static Map<String, Entity> getEntities()
	{
		if (entities == null)
		{
			try
			{
				initialize(null, false, true);
			}
			catch (Exception ex)
			{
				throw new IllegalStateException("Could not load " + METADATA_RESOURCE, ex);
			}
		}
		return entities;
	}

	private static Map<String, Entity> load() throws Exception
	{
		String text;
		try (InputStream in = Entity.class.getClassLoader().getResourceAsStream(METADATA_RESOURCE))
		{
			if (in == null)
			{
				throw new IllegalStateException(METADATA_RESOURCE + " is not on the classpath");
			}
			text = IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		JSONArray array = new JSONObject(text).getJSONArray("entities");
		Map<String, Entity> loaded = new LinkedHashMap<>();
		for (int i = 0; i < array.length(); i++)
		{
			Entity entity = new Entity(array.getJSONObject(i));
			loaded.put(entity.name, entity);
		}
		for (Entity entity : loaded.values())
		{
			entity.resolve(loaded);
		}
		// A child entity gives its parent a collection field named by the child's plural, unless
		// the parent already has a field of that name of its own.
		for (Entity entity : loaded.values())
		{
			Entity parent = entity.parentName == null ? null : loaded.get(entity.parentName);
			if (entity.parentName != null && parent == null)
			{
				throw new IllegalStateException("Unknown parent " + entity.parentName + " of " + entity.name);
			}
			JSONObject parentFieldsSpec = parent == null ? null : parent.spec.optJSONObject("fields");
			if (parent != null && (parentFieldsSpec == null || !parentFieldsSpec.has(entity.plural)))
			{
				parent.fields.put(entity.plural, new Field(parent, entity));
			}
		}
		// Descendants inherit the collection fields their ancestors got, unless they got their own.
		for (Entity entity : loaded.values())
		{
			entity.inheritCollections(new ArrayList<>());
		}
		return loaded;
	}

	private void resolve(Map<String, Entity> all)
	{
		if (resolved)
		{
			return;
		}
		resolved = true;
		String extendsName = spec.optString("extends", null);
		if (extendsName != null)
		{
			ancestor = all.get(extendsName);
			if (ancestor == null)
			{
				throw new IllegalStateException("Unknown entity " + extendsName + " extended by " + name);
			}
			ancestor.resolve(all);
		}
		plural = spec.optString("plural", ancestor != null ? ancestor.plural : name + "s");
		path = spec.optString("path", "/" + plural);
		table = spec.optString("table", ancestor != null ? ancestor.table : null);
		key = spec.optString("key", ancestor != null ? ancestor.key : null);
		parentName = spec.optString("parent", ancestor != null ? ancestor.parentName : null);
		parentFieldName = spec.optString("parent_field", ancestor != null ? ancestor.parentFieldName : null);
		deletedFieldName = spec.optString("deleted_field", ancestor != null ? ancestor.deletedFieldName : null);
		handlerClass = spec.optString("handler", ancestor != null ? ancestor.handlerClass : DefaultEntityHandler.class.getName());
		validatorClass = spec.optString("validator", ancestor != null ? ancestor.validatorClass : DefaultEntityValidator.class.getName());
		listenerClass = spec.optString("listener", ancestor != null ? ancestor.listenerClass : null);
		transformerClass = spec.optString("transformer", ancestor != null ? ancestor.transformerClass : EntityTransformer.class.getName());
		roles = spec.has("roles") ? spec.getJSONObject("roles") : (ancestor != null ? ancestor.roles : null);
		historyTable = spec.optString("history", ancestor != null ? ancestor.historyTable : null);
		if (table == null || key == null)
		{
			throw new IllegalStateException("Entity " + name + " has no table or key");
		}
		JSONArray tablesSpec = spec.optJSONArray("tables");
		if (tablesSpec != null)
		{
			for (int i = 0; i < tablesSpec.length(); i++)
			{
				tableLinks.add(new TableLink(tablesSpec.getJSONObject(i)));
			}
		}
		else if (ancestor != null)
		{
			tableLinks = ancestor.tableLinks;
		}
		if (ancestor != null)
		{
			for (Field field : ancestor.fields.values())
			{
				fields.put(field.getName(), new Field(this, field));
			}
		}
		JSONObject fieldsSpec = spec.optJSONObject("fields");
		if (fieldsSpec != null)
		{
			for (String fieldName : fieldsSpec.keySet())
			{
				fields.put(fieldName, new Field(this, fieldName, fieldsSpec.getJSONObject(fieldName)));
			}
		}
		if (getIdentifierField() == null)
		{
			throw new IllegalStateException("Entity " + name + " has no identifier field");
		}
		JSONArray partialSpec = spec.optJSONArray("partial");
		if (partialSpec != null)
		{
			partialFieldNames = new ArrayList<>();
			for (int i = 0; i < partialSpec.length(); i++)
			{
				partialFieldNames.add(partialSpec.getString(i));
			}
		}
		else if (ancestor != null)
		{
			partialFieldNames = ancestor.partialFieldNames;
		}
		else
		{
			partialFieldNames = new ArrayList<>();
			partialFieldNames.add(getIdentifierField().getName());
			if (fields.containsKey("name"))
			{
				partialFieldNames.add("name");
			}
		}
	}

	private void inheritCollections(List<Entity> done)
	{
		if (ancestor == null || done.contains(this))
		{
			return;
		}
		done.add(this);
		ancestor.inheritCollections(done);
		for (Field field : ancestor.fields.values())
		{
			if (field.isCollection() && !fields.containsKey(field.getName()))
			{
				fields.put(field.getName(), new Field(this, field));
			}
		}
	}

	/**
	 * The entity of this name, or null.
	 */
	public static Entity getByName(String name)
	{
		return name == null ? null : getEntities().get(name);
	}

	/**
	 * The entity reached at the top of a URL by this segment (its path is "/" + segment). When
	 * several share it, the one that extends no other is taken.
	 */
	public static Entity getByPathSegment(String segment)
	{
		Entity found = null;
		for (Entity entity : getEntities().values())
		{
			if (entity.path.equals("/" + segment) && (found == null || (found.ancestor != null && entity.ancestor == null)))
			{
				found = entity;
			}
		}
		return found;
	}

	public String getName()
	{
		return name;
	}

	public String getPluralName()
	{
		return plural;
	}

	/**
	 * The URL path of the entity's list, with a leading slash, e.g. "/requests".
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * The name used in the API's input and answers: the name of the entity it descends from at
	 * the top, so a "purchase_approval" is read and written as "approval".
	 */
	public String getAPIName()
	{
		return ancestor == null ? name : ancestor.getAPIName();
	}

	/**
	 * True when the given entity is an ancestor of this one (not for the entity itself).
	 */
	public boolean isDescendantOf(Entity other)
	{
		if (other == null)
		{
			return false;
		}
		for (Entity e = ancestor; e != null; e = e.ancestor)
		{
			if (e == other)
			{
				return true;
			}
		}
		return false;
	}

	public String getTableName()
	{
		return table;
	}

	public String getKeyColumn()
	{
		return key;
	}

	public List<TableLink> getTableLinks()
	{
		return Collections.unmodifiableList(tableLinks);
	}

	/**
	 * The field of this name, or null.
	 */
	public Field getFieldByName(String fieldName)
	{
		return fieldName == null ? null : fields.get(fieldName);
	}

	public List<Field> getFields()
	{
		return new ArrayList<>(fields.values());
	}

	public Field getIdentifierField()
	{
		for (Field field : fields.values())
		{
			if (field.isIdentifier())
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * The entity under which this one is reached in URLs, or null.
	 */
	public Entity getParentEntity()
	{
		return getByName(parentName);
	}

	/**
	 * The field holding the parent's id, or null.
	 */
	public Field getParentField()
	{
		return getFieldByName(parentFieldName);
	}

	/**
	 * The boolean field marking soft-deleted rows, or null when rows are deleted for good.
	 */
	public Field getDeletedField()
	{
		return getFieldByName(deletedFieldName);
	}

	public List<String> getPartialFieldNames()
	{
		return partialFieldNames;
	}

	/**
	 * The roles a client request for the operation needs, or null when any user may ask.
	 */
	public JSONArray getRoles(EntityOperation operation)
	{
		return roles == null ? null : roles.optJSONArray(operation.name().toLowerCase());
	}

	/**
	 * The table of the entity's history rows, or null when no history is kept.
	 */
	public String getHistoryTableName()
	{
		return historyTable;
	}

	/**
	 * The entity's handler, made once from the metadata's class with an (Entity) constructor.
	 */
	public synchronized APIHandler getHandlerInstance()
	{
		if (handler == null)
		{
			handler = (APIHandler) newInstance(handlerClass, true);
		}
		return handler;
	}

	public synchronized DefaultEntityValidator getValidatorInstance()
	{
		if (validator == null)
		{
			validator = (DefaultEntityValidator) newInstance(validatorClass, true);
		}
		return validator;
	}

	/**
	 * The entity's listener (made with a no-argument constructor), or null when none is named.
	 */
	public synchronized EntityListener getListenerInstance()
	{
		if (listener == null && listenerClass != null)
		{
			listener = (EntityListener) newInstance(listenerClass, false);
		}
		return listener;
	}

	public synchronized EntityTransformer getTransformerInstance()
	{
		if (transformer == null)
		{
			transformer = (EntityTransformer) newInstance(transformerClass, true);
		}
		return transformer;
	}

	private Object newInstance(String className, boolean withEntity)
	{
		try
		{
			Class<?> clazz = Class.forName(className);
			return withEntity ? clazz.getConstructor(Entity.class).newInstance(this) : clazz.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalStateException("Cannot make " + className + " for entity " + name, ex);
		}
	}

	/**
	 * A new, empty bean of this entity.
	 */
	public EntityBeanObject getNewBeanObject()
	{
		return EntityBeanObject.getNewBeanObject(this);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
