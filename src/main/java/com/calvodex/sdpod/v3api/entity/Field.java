package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * One field of an entity, from the entity metadata (conf/v3-entities.json): its name, its type,
 * the table and column that hold it and, for reference and collection fields, the entity it
 * refers to.
 *
 * Types: long, int, double, boolean, string, html, datetime (epoch milliseconds), password
 * (stored hashed, never rendered), reference (holds the referenced entity's id) and collection
 * (the entities under this one: a child entity whose "parent" is this entity, or the entities
 * whose ids a mapping table holds: its "table" has the entity's key column and "column" holds
 * the referenced id, as for inline media).
 *
 * Approval fields also use: object (the JSON {"member": column value}, e.g. an approval level's
 * "rule": {"value": "or"}), reference_list (the ids of several referenced entities, one row each
 * in the field's table: "column" the referenced id, "key" this entity's id) and, on a collection,
 * "embedded": true (the child entities are answered inside the parent).
 */
public class Field
{
	public static final String TYPE_REFERENCE = "reference";

	public static final String TYPE_COLLECTION = "collection";

	public static final String TYPE_PASSWORD = "password";

	public static final String TYPE_OBJECT = "object";

	public static final String TYPE_REFERENCE_LIST = "reference_list";

	private final String name;

	private final Entity entity;

	private final String type;

	private final String tableName;

	private final String columnName;

	private final String refEntityName;

	private final String refFieldName;

	private final boolean identifier;

	private final boolean mandatory;

	private final boolean standaloneCRUD;

	private final boolean addRefEntity;

	private final String member;

	private final String keyColumn;

	private final boolean embedded;

	Field(Entity entity, String name, JSONObject spec)
	{
		this.entity = entity;
		this.name = name;
		this.type = spec.optString("type", "string");
		this.tableName = TYPE_COLLECTION.equals(type) ? spec.optString("table", null) : spec.optString("table", entity.getTableName());
		this.columnName = spec.optString("column", null);
		this.refEntityName = spec.optString("ref", null);
		this.refFieldName = spec.optString("ref_field", null);
		this.identifier = spec.optBoolean("identifier", false);
		this.mandatory = spec.optBoolean("mandatory", false);
		this.standaloneCRUD = spec.optBoolean("standalone_crud", false);
		this.addRefEntity = spec.optBoolean("add_ref_entity", false);
		this.member = spec.optString("member", null);
		this.keyColumn = spec.optString("key", null);
		this.embedded = spec.optBoolean("embedded", false);
	}

	/**
	 * The same field as a member of a descendant entity.
	 */
	Field(Entity entity, Field inherited)
	{
		this.entity = entity;
		this.name = inherited.name;
		this.type = inherited.type;
		// A field of the ancestor's main table lives in the descendant's main table.
		this.tableName = inherited.tableName != null && inherited.tableName.equals(inherited.entity.getTableName()) ? entity.getTableName() : inherited.tableName;
		this.columnName = inherited.columnName;
		this.refEntityName = inherited.refEntityName;
		this.refFieldName = inherited.refFieldName;
		this.identifier = inherited.identifier;
		this.mandatory = inherited.mandatory;
		this.standaloneCRUD = inherited.standaloneCRUD;
		this.addRefEntity = inherited.addRefEntity;
		this.member = inherited.member;
		this.keyColumn = inherited.keyColumn;
		this.embedded = inherited.embedded;
	}

	/**
	 * A collection field made for a child entity whose "parent" is this field's entity.
	 */
	Field(Entity entity, Entity child)
	{
		this.entity = entity;
		this.name = child.getPluralName();
		this.type = TYPE_COLLECTION;
		this.tableName = null;
		this.columnName = null;
		this.refEntityName = child.getName();
		this.refFieldName = child.getParentField() == null ? null : child.getParentField().getName();
		this.identifier = false;
		this.mandatory = false;
		this.standaloneCRUD = true;
		this.addRefEntity = false;
		this.member = null;
		this.keyColumn = null;
		this.embedded = false;
	}

	public String getName()
	{
		return name;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public String getType()
	{
		return type;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getRefEntityName()
	{
		return refEntityName;
	}

	/**
	 * The referenced entity, or null when the field is not a reference or collection.
	 */
	public Entity getRefEntity()
	{
		return refEntityName == null ? null : Entity.getByName(refEntityName);
	}

	/**
	 * For a collection: the child entity's field that holds this entity's id.
	 */
	public Field getRefField()
	{
		Entity refEntity = getRefEntity();
		return refEntity == null || refFieldName == null ? null : refEntity.getFieldByName(refFieldName);
	}

	public boolean isIdentifier()
	{
		return identifier;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public boolean isCollection()
	{
		return TYPE_COLLECTION.equals(type);
	}

	/**
	 * True when the referenced entities have their own add, update and delete (a collection of
	 * child entities).
	 */
	public boolean isStandaloneCRUD()
	{
		return standaloneCRUD;
	}

	/**
	 * True when the referenced entity may be added together with this entity.
	 */
	public boolean isAddRefEntityEnabled()
	{
		return addRefEntity;
	}

	/**
	 * True when the field is kept in a column of one of the entity's tables.
	 */
	public boolean isStored()
	{
		return !isCollection() && !isReferenceList() && columnName != null;
	}

	/**
	 * For an object field: the member of the JSON that holds the column value.
	 */
	public String getMember()
	{
		return member;
	}

	public boolean isReferenceList()
	{
		return TYPE_REFERENCE_LIST.equals(type);
	}

	/**
	 * For a reference list: the column of its table that holds this entity's id.
	 */
	public String getKeyColumn()
	{
		return keyColumn;
	}

	/**
	 * For a collection: whether the child entities are answered inside the parent.
	 */
	public boolean isEmbedded()
	{
		return embedded;
	}

	@Override
	public String toString()
	{
		return entity.getName() + "." + name;
	}
}
