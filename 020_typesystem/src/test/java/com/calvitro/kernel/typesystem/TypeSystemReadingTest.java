/*
 * Reads domain files into a TypeSystem through the Spring context and checks the result. It covers
 * the types, attributes, indexes and enumeration values from the class-path domain file, the
 * refusal of broken files with their exact codes and messages, and the changes reported when a
 * mixin file is added. The context and the ClassPathTypeSystemReader are static and shared: they
 * are built once before any test runs, and the context is closed after all of them, so every test
 * works on the same reader and TypeSystem bean.
 */
package com.calvitro.kernel.typesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;
import com.calvitro.kernel.typesystem.comparator.AddAttributeChange;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;
import com.calvitro.kernel.typesystem.comparator.TypeSystemComparer;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.EnumerationValue;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;
import com.calvitro.kernel.utils.DomainExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Reads domain files through META-INF/typesystem-spring.xml: the test class path holds META-INF/shop-domain.xml;
 * broken/ and mixin/ hold domain files that are added explicitly.
 */
public class TypeSystemReadingTest
{
	private static ClassPathXmlApplicationContext context;
	private static ClassPathTypeSystemReader reader;

	@BeforeClass
	public static void startContext()
	{
		context = new ClassPathXmlApplicationContext("/META-INF/typesystem-spring.xml");
		reader = context.getBean(ClassPathTypeSystemReader.class);
	}

	@AfterClass
	public static void closeContext()
	{
		context.close();
	}

	@Test
	public void readsDomainFileIntoTypes()
	{
		final TypeSystem typeSystem = context.getBean(TypeSystem.class);

		final ManagedObjectType product = typeSystem.getManagedObjectType("Product");
		assertEquals("shop", product.getExtensionName());
		assertEquals("com.example.shop.Product", product.getFullClassName());
		assertEquals("products", product.getPersistenceInfo().getName());
		assertEquals("com.example.shop.Color", product.getAttribute("color").getFullClassName());
		assertTrue(product.getAttribute("price").isValueType());
		final List<String> indexes = new ArrayList<>();
		// Each name gets a " unique" suffix when its flag is set, so one list comparison checks
		// both the names and the flags.
		for (final Index index : product.getPersistenceInfo().getIndexes())
		{
			indexes.add(index.getName() + (index.isUnique() ? " unique" : ""));
		}
		assertEquals(Collections.singletonList("UX_products_code unique"), indexes);

		final EnumerationType color = typeSystem.getEnumerationType("Color");
		final List<String> values = new ArrayList<>();
		for (final EnumerationValue value : color.getValues())
		{
			values.add(value.getCode());
		}
		// The expected list fixes the order of the values as well as their codes.
		assertEquals(Arrays.asList("RED", "GREEN", "BLUE"), values);

		final ValueType price = typeSystem.getValueType("Price");
		assertEquals("java.math.BigDecimal", price.getAttribute("amount").getFullClassName());
		assertEquals("java.lang.String", price.getAttribute("currency").getFullClassName());
	}

	@Test
	public void typeTwoLevelsBelowAnIndexedTypeHasTheIndexOnce()
	{
		// Book sits two levels below the type that declares the index; Index equality is by name
		// only, and the size of 1 shows the inherited index is not added once per level.
		final List<Index> indexes = context.getBean(TypeSystem.class).getManagedObjectType("Book").getPersistenceInfo().getIndexes();
		assertEquals(1, indexes.size());
		assertEquals("UX_items_code", indexes.get(0).getName());
	}

	@Test
	public void mandatoryAttributeOfConcreteSubtypeIsRefusedInEitherDeclarationOrder()
	{
		// Both files are tried, so the rule must hold whichever of subtype and supertype is
		// declared first, and each file must fail with the same message.
		for (final String file : Arrays.asList("broken/levels-domain.xml", "broken/reversed-domain.xml"))
		{
			try
			{
				reader.readTypeSystem(Collections.singletonList(new DomainExtension("levels", file)));
				// fail throws an AssertionError, which the catch below does not take, so an
				// accepted file ends the test.
				fail(file + " was accepted");
			}
			catch (final TypeSystemValidationException e)
			{
				// The file name is passed as the assertion message, so a mismatch tells which of
				// the two files produced it.
				assertEquals(file, "[ATT_CHI_MAN] Attribute author of the concrete type Book (extension levels) cannot be mandatory,"
						+ " because the type is stored in the table of its supertype Good.", e.getMessage());
			}
		}
	}

	@Test
	public void domainFileBreakingARuleFailsWithItsMessage()
	{
		try
		{
			reader.readTypeSystemFromClassPath(Collections.singletonList(new DomainExtension("broken", "broken/broken-domain.xml")));
			fail("a localized mandatory attribute was accepted");
		}
		catch (final TypeSystemValidationException e)
		{
			assertEquals(TypeSystemValidationException.CODE.ATT_LOC_MND_FBD, e.getCode());
			assertEquals("[ATT_LOC_MND_FBD] Attribute name of type Broken (extension broken) is localized and cannot be mandatory.",
					e.getMessage());
		}
	}

	@Test
	public void comparerReportsAddedAttribute()
	{
		// previous is read with no extra extension, while actual adds the shopextra mixin file.
		// The comparer therefore sees exactly one difference: the weight attribute added to
		// Product.
		final TypeSystem previous = reader.readTypeSystem();
		final TypeSystem actual = reader
				.readTypeSystemFromClassPath(Collections.singletonList(new DomainExtension("shopextra", "mixin/shopextra-domain.xml")));

		final List<TypeSystemChange> changes = new TypeSystemComparer().compareTypeSystems(previous, actual);

		assertEquals(1, changes.size());
		assertTrue(changes.get(0) instanceof AddAttributeChange);
		assertEquals("Product", changes.get(0).getTypeCode());
		assertEquals("weight", ((AddAttributeChange) changes.get(0)).getAttributeName());
	}
}
